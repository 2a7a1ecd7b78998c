package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Value–label pair bound from a systemPromptList entry; it has no getters.
 */
public class SystemPrompt {
    @JsonProperty("value")
    private String value;

    @JsonProperty("label")
    private String label;
}
