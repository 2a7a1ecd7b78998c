package com.zenrevan.plugin.corus.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Chat request body: the messages, the conversation id and whether the reply is streamed.
 */
public record ChatCompletionRequest(List<Message> messages, String convId, boolean stream) {
    /**
     * Serialized through valueToTree with the keys "role" and "content".
     */
    public record Message(String role, String content) {
    }

    /**
     * Returns the pretty-printed JSON body with snake_case keys, or an empty string if
     * serialization fails.
     */
    public String toJSONString() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode body = mapper.createObjectNode();
            body.set("messages", mapper.valueToTree(messages));
            // The key is written as conv_id by hand. A null convId is written as JSON null.
            body.put("conv_id", convId);
            body.put("stream", stream);

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // An empty string is the only failure signal, and the stack trace goes to stderr.
        return "";
    }
}
