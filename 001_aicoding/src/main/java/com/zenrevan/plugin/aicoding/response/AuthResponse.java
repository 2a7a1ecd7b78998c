/*
 * Jackson-mapped authentication reply whose getAccessToken reaches into the nested AuthData, so a
 * reply without a data object makes that call throw NullPointerException.
 */
package com.zenrevan.plugin.aicoding.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthResponse {
    @JsonProperty("statusCode")
    private String statusCode;

    @JsonProperty("data")
    private AuthData data;

    public String getAccessToken() {
        return data.getAccessToken();
    }
}
