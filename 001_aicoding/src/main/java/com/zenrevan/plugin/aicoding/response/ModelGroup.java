/*
 * Jackson-mapped value and label pair for one model group in a topic's modelGroupList.
 */
package com.zenrevan.plugin.aicoding.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelGroup {
    @JsonProperty("value")
    private String value;

    @JsonProperty("label")
    private String label;
}
