/*
 * Jackson binds the four JSON keys named in the annotations straight onto the fields, and NON_NULL
 * drops null fields when the object is written back out. Callers compare getCode() with
 * Codes.SUCCESS before trusting data.
 */
package com.zenrevan.plugin.aicoding.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Reply of every code request: code 1 is success, and each data item is one result text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AICodingResponse {
    @JsonProperty("code")
    private int code;

    @JsonProperty("message")
    private String message;

    @JsonProperty("responseId")
    private String responseId;

    /**
     * Data can be null or empty even on success, so readers check both before taking get(0).
     */
    @JsonProperty("data")
    private List<DataItem> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResponseId() {
        return responseId;
    }

    public List<DataItem> getData() {
        return data;
    }
}
