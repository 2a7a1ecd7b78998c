/*
 * Checks the JSON bodies that Prompt and ChatCompletionRequest produce by parsing their
 * toJSONString output with Jackson and reading single fields. Prompt takes the file name, code,
 * before code, after code and language in that order. Its language field comes from the given
 * language, or from the file name when that is empty. Its rag field copies the rag mode of Globals
 * when the Prompt is built. The chat request is checked for its snake_case keys.
 */
package com.zenrevan.plugin.aicoding.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrevan.plugin.aicoding.TestIde;
import com.zenrevan.plugin.aicoding.configs.Globals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestTest {
    final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void home() throws Exception {
        TestIde.home();
    }

    /**
     * Builds a prompt that has only a file name and a language, and returns the language field of
     * its body.
     */
    private String language(String fileName, String language) throws Exception {
        return mapper.readTree(new Prompt(fileName, "", "", "", language).toJSONString()).get("language").asText();
    }

    @Test
    void promptBodyDetectsTheLanguageFromTheFileName() throws Exception {
        // Null code and null after code come out as empty strings in the body, not as JSON null.
        JsonNode body = mapper.readTree(new Prompt("Main.java", null, "int a = ", null, "").toJSONString());
        assertEquals("Main.java", body.get("file_name").asText());
        assertEquals("", body.get("code").asText());
        assertEquals("int a = ", body.get("before_code").asText());
        assertEquals("", body.get("after_code").asText());
        assertEquals("Java", body.get("language").asText());

        assertEquals("C++", language("a.cc", ""));
        assertEquals("Makefile", language("Makefile", ""));
        // The part after the last dot decides, so a.tar.gz gives gz. A name with no dot, such as
        // Makefile, is used whole.
        assertEquals("gz", language("a.tar.gz", ""));
        // a language given (the translation target) wins over the file name
        assertEquals("Sql", language("query.py", "Sql"));
    }

    @Test
    void ragFlagIsTakenWhenThePromptIsMade() throws Exception {
        // Rag mode is switched off right after construction, so a true flag in the first body
        // proves it was read when the Prompt was made, not when it was serialized.
        Globals.getInstance().setRagMode(true);
        Prompt prompt = new Prompt("a.py", "x = 1", "", "", "");
        Globals.getInstance().setRagMode(false);
        assertTrue(mapper.readTree(prompt.toJSONString()).get("rag").asBoolean());
        assertFalse(mapper.readTree(new Prompt("a.py", "", "", "", "").toJSONString()).get("rag").asBoolean());
    }

    @Test
    void chatBodyUsesTheServersKeys() throws Exception {
        // The arguments are messages, conversation id, stream flag, file name and code, which map
        // to messages, conv_id, stream, file_name and code.
        ChatCompletionRequest request = new ChatCompletionRequest(
                List.of(new ChatCompletionRequest.Message("user", "안녕")), "c-1", true, "A.java", "class A {}");
        JsonNode body = mapper.readTree(request.toJSONString());
        assertEquals("user", body.at("/messages/0/role").asText());
        assertEquals("안녕", body.at("/messages/0/content").asText());
        assertEquals("c-1", body.get("conv_id").asText());
        assertTrue(body.get("stream").asBoolean());
        assertEquals("A.java", body.get("file_name").asText());
        assertEquals("class A {}", body.get("code").asText());
    }
}
