/*
 * Holds a file name, a piece of code and the text before and after it, and turns them into a
 * pretty-printed JSON object with snake_case keys. Null code parts become empty strings on
 * construction.
 */
package com.zenrevan.plugin.corus.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public record Prompt(String filename, String code, String beforeCode, String afterCode) {
    /**
     * Only the three code fields are replaced when null, so the JSON always has strings for them;
     * filename is kept as given and may be written as JSON null.
     */
    public Prompt {
        if (code == null) {
            code = "";
        }

        if (beforeCode == null) {
            beforeCode = "";
        }

        if (afterCode == null) {
            afterCode = "";
        }
    }

    public String toJSONString() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode body = mapper.createObjectNode();
            body.put("file_name", filename);
            body.put("code", code);
            body.put("before_code", beforeCode);
            body.put("after_code", afterCode);

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Reached only when serialization throws; the caller gets an empty string, not an
        // exception.
        return "";
    }

    @Override
    public String toString() {
        return String.format("Prompt{filename='%s', code='%s', beforeCode='%s', afterCode='%s'}",
                filename, code, beforeCode, afterCode);
    }
}
