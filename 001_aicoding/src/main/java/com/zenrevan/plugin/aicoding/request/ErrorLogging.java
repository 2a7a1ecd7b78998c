/*
 * Error report record holding the user key and an error message. It is serialized to a small JSON
 * object with hyphenated keys (`user-key`, `error-message`). A serialization failure is reported
 * through the same async logging call, and the method returns an empty string.
 */
package com.zenrevan.plugin.aicoding.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;

import java.util.Arrays;

/**
 * <p>
 * 에러 발생을 로깅하는 요청 객체
 * </p>
 */
public record ErrorLogging(
        String userKey,
        String errorMessage) {

    /**
     * One mapper is shared by every instance instead of being created on each call. A configured
     * ObjectMapper is thread-safe for writing.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * <p>
     * Json 형태의 문자열로 변환한다
     * </p>
     */
    public String toJSONString() {
        try {
            ObjectNode body = mapper.createObjectNode();
            body.put("user-key", userKey);
            body.put("error-message", errorMessage);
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
        // The label printed here is PluginErrorRequest, not the record's own name.
        return String.format("PluginErrorRequest{userKey='%s', errorMessage='%s'}", userKey, errorMessage);
    }
}
