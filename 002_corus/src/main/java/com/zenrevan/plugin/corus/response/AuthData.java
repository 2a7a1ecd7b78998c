/*
 * Holds the nested data object of an auth reply; only access_token is exposed.
 */
package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonProperty;

class AuthData {
    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("code")
    private String code;

    public String getAccessToken() {
        return accessToken;
    }
}
