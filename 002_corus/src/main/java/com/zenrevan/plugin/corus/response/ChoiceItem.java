/*
 * One entry of a chat reply's choices, holding a full message for whole replies or a delta for
 * streamed chunks, plus the finish reason.
 */
package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonProperty;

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

    public String getFinishReason() {
        return finishReason;
    }

    public Delta getDelta() {
        return delta;
    }
}
