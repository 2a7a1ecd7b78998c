/*
 * Jackson-mapped topic record holding a description, token and context counts, systemPromptId and
 * modelGroupId, the SystemPrompt and ModelGroup lists, and a createdAt number; only description
 * has a getter, so the other fields are filled by Jackson but not read through this class.
 */
package com.zenrevan.plugin.aicoding.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TopicItem {
    @JsonProperty("description")
    private String description;

    @JsonProperty("id")
    private String id;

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
