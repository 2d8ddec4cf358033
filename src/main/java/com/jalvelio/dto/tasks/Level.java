package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Severity of a task {@link Issue}, from most to least severe. Written to JSON as its lower-case
 * value, the same words as com.jalvelio.common.issue.Level.
 */
public enum Level {

    /**
     * Declaration order is severity order, so values() runs from most to least severe.
     */
    FATAL("fatal"),
    ERROR("error"),
    WARNING("warning");

    private final String value;

    Level(String v) {
        value = v;
    }

    /**
     * Jackson writes the constant as this string, e.g. ERROR as "error".
     */
    @JsonValue
    public String value() {
        return value;
    }

    /**
     * Matches the wire string exactly and case-sensitively; any other input, null included, throws
     * IllegalArgumentException.
     */
    public static Level fromValue(String v) {
        for (Level c : Level.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
