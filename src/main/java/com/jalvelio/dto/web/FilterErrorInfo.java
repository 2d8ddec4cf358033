package com.jalvelio.dto.web;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Body of an error response to a filter edit: one message per filter field that was rejected.
 * Other properties of the error body (type, title, detail) are ignored when read.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterErrorInfo {

    /**
     * Never null and never modifiable. With NON_EMPTY on the class an empty map is left out when
     * written, and reading an absent property gives an empty map again.
     */
    private final Map<FilterField, String> errors;

    /**
     * EnumMap's copy constructor throws on an empty map that is not itself an EnumMap, so the
     * empty case must be handled before copying. The copy also detaches the stored map from the
     * caller's.
     */
    @JsonCreator
    public FilterErrorInfo(@JsonProperty("errors") Map<FilterField, String> errors) {
        // An absent map becomes empty, so getErrors never returns null.
        this.errors = (errors == null || errors.isEmpty())
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new EnumMap<>(errors));
    }

    /**
     * The message for each rejected field, in field order.
     */
    public Map<FilterField, String> getErrors() {
        return errors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return errors.equals(((FilterErrorInfo) o).errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errors);
    }

    @Override
    public String toString() {
        return "FilterErrorInfo{errors=" + errors + '}';
    }
}
