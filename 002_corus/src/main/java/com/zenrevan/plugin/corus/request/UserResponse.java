/*
 * Pairs a code request id with the user's answer and turns them into a pretty-printed JSON object
 * keyed code_req_id and response.
 */
package com.zenrevan.plugin.corus.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public record UserResponse(String codeReqId, String response) {

    /**
     * One mapper is shared by every instance and call.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public String toJSONString() {
        try {
            ObjectNode body = mapper.createObjectNode();
            body.put("code_req_id", codeReqId);
            body.put("response", response);

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            System.err.println("Error converting UserResponse to JSON: " + e.getMessage());
        }
        // On a serialization error the message goes to stderr and the caller gets an empty string.
        return "";
    }

    @Override
    public String toString() {
        return String.format("UserResponse{codeReqId='%s', response='%s'}",
                codeReqId, response);
    }
}
