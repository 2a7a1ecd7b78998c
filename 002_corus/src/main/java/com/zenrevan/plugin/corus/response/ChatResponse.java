package com.zenrevan.plugin.corus.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A chat reply, or one chunk of a streamed reply.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChatResponse {
    /**
     * Has no getter. Jackson fills it through the annotation, but no code reads it.
     */
    @JsonProperty("id")
    private String id;

    /**
     * May be null when the reply omits it.
     */
    @JsonProperty("choices")
    private List<ChoiceItem> choices;

    public List<ChoiceItem> getChoices() {
        return choices;
    }
}
