/*
 * Carries one chat call: the message history, conversation id, streaming flag, file name and code.
 * `toJSONString` turns it into the pretty-printed request body, writing each key by hand in
 * snake_case. On a serialization failure it reports the stack trace asynchronously and returns an
 * empty string. `toString` gives a flat text form using the same key names.
 */
package com.zenrevan.plugin.aicoding.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenrevan.plugin.aicoding.utils.HttpUtils;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Chat Completion API 요청 객체
 * </p>
 * <p>
 * <pre>
 * {
 * 	"messages": [
 * 		{
 * 			"role": "user",
 * 			"content": "hello"
 *                    }
 * 	],
 * 	"conv_id": "234234-342354-123123",
 * 	"stream": true
 * }
 * </pre>
 */
public record ChatCompletionRequest(
        List<Message> messages,
        String convId,
        boolean stream,
        String fileName,
        String code) {
    /**
     * Jackson turns each element of the messages list into an object with `role` and `content`
     * fields.
     */
    public record Message(String role, String content) {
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
            body.set("messages", mapper.valueToTree(messages));
            // Keys are set explicitly, so the JSON uses `conv_id` and `file_name` instead of the
            // record component names.
            body.set("conv_id", mapper.valueToTree(convId));
            body.set("stream", mapper.valueToTree(stream));
            body.set("file_name", mapper.valueToTree(fileName));
            body.set("code", mapper.valueToTree(code));
            // Output is indented and spread over several lines.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            // Callers get "" on failure, so an empty string must be treated as "no body" rather
            // than sent as JSON.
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
        StringBuilder sb = new StringBuilder();
        // Append message list
        sb.append("messages=[");
        // `messages` must be non-null or `size()` throws.
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            sb.append("role=").append(message.role())
                    .append(", content=").append(message.content());
            // A comma goes only between entries. Two messages print as "role=user,
            // content=a,role=assistant, content=b", with no trailing comma.
            if (i < messages.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");

        // Append other fields
        sb.append(", conv_id=").append(convId);
        sb.append(", stream=").append(stream);
        sb.append(", file_name=").append(fileName);
        sb.append(", code=").append(code);

        return sb.toString();
    }
}
