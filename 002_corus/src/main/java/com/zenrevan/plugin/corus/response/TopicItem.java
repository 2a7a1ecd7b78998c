/*
 * Binds one topic from JSON: id, description, token counts, the chosen system prompt and model
 * group ids, and the option lists for both. Only the description is exposed.
 */
package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TopicItem {
    @JsonProperty("description")
    private String description;

    @JsonProperty("id")
    private String id;

    /**
     * Primitive ints stay 0 when totalTokens or contextLength is absent.
     */
    @JsonProperty("totalTokens")
    private int totalTokens;

    @JsonProperty("contextLength")
    private int contextLength;

    @JsonProperty("systemPromptId")
    private String systemPromptId;

    @JsonProperty("modelGroupId")
    private String modelGroupId;

    @JsonProperty("systemPromptList")
    private List<SystemPrompt> systemPromptList;

    @JsonProperty("modelGroupList")
    private List<ModelGroup> modelGroupList;

    @JsonProperty("createdAt")
    private long createdAt;

    public String getDescription() {
        return description;
    }
}
