package com.jalvelio.validation.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One parameter of a request that failed validation: the field (or object) name and the reason
 * given by the failed constraint.
 */
public class InvalidParameter {

    private final String name;
    private final String reason;

    /**
     * Jackson deserializes through this constructor because the fields are final.
     */
    @JsonCreator
    public InvalidParameter(@JsonProperty("name") String name,
                            @JsonProperty("reason") String reason) {
        this.name = name;
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // For example, "path: must not be empty".
        return name + ": " + reason;
    }
}
