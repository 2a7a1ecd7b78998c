/*
 * Completion request context: file name, target code, the code before and after it, language, and
 * a `rag` flag. The constructor normalizes the inputs and fills in defaults. `toJSONString` writes
 * them under snake_case keys, or returns "" after reporting a serialization failure.
 */
package com.zenrevan.plugin.aicoding.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.utils.FileUtils;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;

import java.util.Arrays;
import java.util.Optional;

/**
 * <p>
 * HTTP 요청 객체
 * </p>
 */
public class Prompt {
    private final String filename;
    private final String code;
    private final String beforeCode;
    private final String afterCode;
    private final String language;
    private final boolean rag;

    public Prompt(String filename, String code, String beforeCode, String afterCode, String language) {
        this.filename = filename;
        // A null `code`, `beforeCode` or `afterCode` becomes "", so those JSON fields are always
        // strings. `filename` is stored as given.
        this.code = Optional.ofNullable(code).orElse("");
        this.beforeCode = Optional.ofNullable(beforeCode).orElse("");
        this.afterCode = Optional.ofNullable(afterCode).orElse("");
        // `language` must be non-null, since `isEmpty` is called on it. An empty value is replaced
        // by whatever `FileUtils.getLanguageInfo` derives from the file name.
        this.language = language.isEmpty() ? FileUtils.getLanguageInfo(filename) : language;
        // The flag is read once at construction. Changing `Globals.ragMode` later does not affect
        // prompts already built.
        this.rag = Globals.getInstance().ragMode;
    }

    /**
     * <p>
     * Json 형태의 문자열로 변환한다
     * </p>
     */
    public String toJSONString() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode body = mapper.createObjectNode();
            body.put("file_name", filename);
            body.put("code", code);
            body.put("before_code", beforeCode);
            body.put("after_code", afterCode);
            body.put("language", language);
            // Written as a JSON boolean, not a string.
            body.put("rag", rag);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
            return "";
        }
    }

    /**
     * <p>
     * 클래스 멤버 변수의 값을 문자열로 표시한다
     * </p>
     */
    @Override
    public String toString() {
        // Prints the code bodies in full, so the output grows with the size of the selection and
        // its context.
        return String.format("Prompt{filename='%s', code='%s', beforeCode='%s', afterCode='%s', language='%s', rag='%s'}", filename, code, beforeCode, afterCode, language, rag);
    }
}
