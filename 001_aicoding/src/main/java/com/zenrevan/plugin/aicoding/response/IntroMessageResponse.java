/*
 * Jackson-mapped reply that carries a single contents string, returned unchanged by getContents
 * and null when the JSON lacks it.
 */
package com.zenrevan.plugin.aicoding.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IntroMessageResponse {
    @JsonProperty("contents")
    private String contents;

    public String getContents() {
        return contents;
    }
}
