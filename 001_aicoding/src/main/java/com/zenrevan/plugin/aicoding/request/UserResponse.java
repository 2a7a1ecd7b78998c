/*
 * Acceptance log record pairing a code request id with the user's response. It is serialized to
 * JSON as `code_req_id` and `response` by a mapper shared across all instances. A failure is
 * reported asynchronously and yields an empty string.
 */
package com.zenrevan.plugin.aicoding.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;

import java.util.Arrays;

/**
 * <p>
 * 사용자 수용 내역을 로깅하는 요청 객체
 * </p>
 */
public record UserResponse(
        String codeReqId,
        String response) {

    /**
     * Shared by every instance, so no mapper is created per call.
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
            body.put("code_req_id", codeReqId);
            body.put("response", response);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            // The empty return tells callers there is no body to send.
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
        return String.format("UserResponse{codeReqId='%s', response='%s'}", codeReqId, response);
    }
}
