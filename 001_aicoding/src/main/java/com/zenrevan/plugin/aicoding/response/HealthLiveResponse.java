/*
 * Jackson-mapped reply of a liveness check; isHealthy reduces it to one flag that needs the nested
 * Data object present with both its database and application flags set.
 */
package com.zenrevan.plugin.aicoding.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class HealthLiveResponse {
    @JsonProperty("timestamp")
    private long timestamp;

    @JsonProperty("code")
    private int code;

    @JsonProperty("message")
    private String message;

    @JsonProperty("traceId")
    private String traceId;

    @JsonProperty("data")
    private Data data;

    /**
     * A missing data object gives false, and a flag absent from the JSON stays at its default
     * false, so only an explicit true for both passes.
     */
    public boolean isHealthy(){
        return data != null && data.isDatabase() && data.isApplication();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Data {
        @JsonProperty("database")
        private boolean database;

        @JsonProperty("application")
        private boolean application;

        public boolean isDatabase() {
            return database;
        }

        public boolean isApplication() {
            return application;
        }
    }
}
