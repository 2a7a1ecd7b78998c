/*
 * Value–label pair bound from a modelGroupList entry; it has no getters.
 */
package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ModelGroup {
    @JsonProperty("value")
    private String value;

    @JsonProperty("label")
    private String label;
}
