/*
 * Top-level auth reply; the token is read through the nested data object.
 */
package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthResponse {
    @JsonProperty("statusCode")
    private String statusCode;

    @JsonProperty("code")
    private String code;

    @JsonProperty("data")
    private AuthData data;

    public String getAccessToken() {
        // Throws NullPointerException if the reply had no data.
        return data.getAccessToken();
    }
}
