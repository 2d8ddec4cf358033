package com.jalvelio.validation.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A named part of a request body that could not be read, with what kind of part it is and a
 * message about it.
 */
public class FieldProperty {

    private final String name;
    private final FieldUnit unit;
    private final String message;

    /**
     * The fields are final and have no setters, so Jackson can fill them only through this
     * constructor.
     */
    @JsonCreator
    public FieldProperty(@JsonProperty("name") String name,
                         @JsonProperty("unit") FieldUnit unit,
                         @JsonProperty("message") String message) {
        this.name = name;
        this.unit = unit;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public FieldUnit getUnit() {
        return unit;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, name "size", unit FIELD and message "not a number" give "size (FIELD): not
        // a number".
        return name + " (" + unit + "): " + message;
    }
}
