/*
 * Jackson binds one result text of a code reply to this class; a null text is left out when
 * written back to JSON.
 */
package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One result text of a code reply.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataItem {
    @JsonProperty("text")
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
