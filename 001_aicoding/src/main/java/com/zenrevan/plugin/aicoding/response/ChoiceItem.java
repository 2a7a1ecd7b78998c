/*
 * One entry of a chat reply's choices list, mapped by Jackson; ChatWindow reads message from it in
 * non-stream mode and delta for each streamed chunk.
 */
package com.zenrevan.plugin.aicoding.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChoiceItem {
    @JsonProperty("index")
    private int index;

    @JsonProperty("finish_reason")
    private String finishReason;

    @JsonProperty("message")
    private Message message;

    @JsonProperty("delta")
    private Delta delta;

    public Message getMessage() {
        return message;
    }

    public Delta getDelta() {
        return delta;
    }
}
