/*
 * Checks the JSON bodies that the request classes build, by parsing toJSONString output back with
 * Jackson and reading its keys.
 */
package com.zenrevan.plugin.corus.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class RequestTest {
    final ObjectMapper mapper = new ObjectMapper();

    @Test
    void promptBodyCarriesTheCodeWithoutALanguage() throws Exception {
        // The null code and after_code come out as empty strings, and no language key is written
        // at all.
        JsonNode body = mapper.readTree(new Prompt("Main.java", null, "int a = ", null).toJSONString());
        assertEquals("Main.java", body.get("file_name").asText());
        assertEquals("", body.get("code").asText());
        assertEquals("int a = ", body.get("before_code").asText());
        assertEquals("", body.get("after_code").asText());
        assertFalse(body.has("language"));
    }

    @Test
    void chatBodyUsesTheServersKeys() throws Exception {
        // The Korean content checks that non-ASCII text survives serialization unchanged.
        ChatCompletionRequest request = new ChatCompletionRequest(List.of(new ChatCompletionRequest.Message("user", "안녕")), "c-1", true);
        JsonNode body = mapper.readTree(request.toJSONString());
        assertEquals("user", body.at("/messages/0/role").asText());
        assertEquals("안녕", body.at("/messages/0/content").asText());
        assertEquals("c-1", body.get("conv_id").asText());
        assertTrue(body.get("stream").asBoolean());
        // A size of 3 proves that messages, conv_id and stream are the only top-level keys.
        assertEquals(3, body.size());
    }
}
