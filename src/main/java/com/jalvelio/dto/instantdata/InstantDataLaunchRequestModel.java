/*
 * Carries an optional launch instant, read by Jackson from the JSON property "date"; a missing or
 * null date stays null and is exposed as an empty Optional. Equality and hash code depend on that
 * instant alone.
 */
package com.jalvelio.dto.instantdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Model of a request to launch Instant Data.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class InstantDataLaunchRequestModel {

    //--- fields

    private final Instant date;

    //--- constructors

    /**
     * Constructor.
     * @param date the date.
     */
    @JsonCreator
    public InstantDataLaunchRequestModel(
            @JsonProperty("date") Instant date
    ) {
        this.date = date;
    }

    /**
     * Returns the date.
     * @return the optional date
     */
    public Optional<Instant> getDate() {
        return Optional.ofNullable(date);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstantDataLaunchRequestModel that = (InstantDataLaunchRequestModel) o;
        // Two requests without a date are equal, since Objects.equals treats two nulls as equal.
        return Objects.equals(date, that.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date);
    }
}
