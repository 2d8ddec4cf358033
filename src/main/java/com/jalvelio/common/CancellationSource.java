package com.jalvelio.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Who or what cancelled an operation. The value form names the source in messages ("cancelled.by.0")
 * and in the task messages sent on.
 */
public enum CancellationSource {
    USER("user"),
    SYSTEM("system"),
    STORAGE_PLATFORM("storage platform");

    private final String value;

    CancellationSource(final String value) {
        this.value = value;
    }

    @JsonValue
    public String toValue() {
        return value;
    }

    @JsonCreator
    public static CancellationSource fromValue(final String value) {
        for (CancellationSource source : values()) {
            // Accepts either the value form or the constant name, in any case, so both "Storage
            // Platform" and "STORAGE_PLATFORM" match.
            if (source.value.equalsIgnoreCase(value) || source.name().equalsIgnoreCase(value)) {
                return source;
            }
        }
        // Unknown text throws rather than falling back to a source. Null throws too, because it
        // matches no value or name.
        throw new IllegalArgumentException("Unknown cancellation source: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
