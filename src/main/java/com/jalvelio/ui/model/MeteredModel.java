/*
 * A JSON-mapped value holding a single metered flag; Jackson builds it through the annotated
 * constructor, reading the flag from the metered property.
 */
package com.jalvelio.ui.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MeteredModel {
    private final boolean metered;

    @JsonCreator
    public MeteredModel(@JsonProperty("metered") boolean metered) {
        this.metered = metered;
    }

    public boolean isMetered() {
        return metered;
    }

}
