package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One piece of a streamed answer; the last chunk has no content.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Delta {
    @JsonProperty("role")
    private String role;

    /**
     * Null on the last chunk, so readers check it before appending.
     */
    @JsonProperty("content")
    private String content;

    public String getContent() {
        return content;
    }
}
