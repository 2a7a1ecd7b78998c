/*
 * Jackson-mapped data object of an authentication reply; its access_token value is read through
 * AuthResponse.
 */
package com.zenrevan.plugin.aicoding.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
class AuthData {
    @JsonProperty("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
