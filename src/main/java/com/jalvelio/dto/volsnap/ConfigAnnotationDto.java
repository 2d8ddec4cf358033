/*
 * Generic JSON wrapper that reports which source supplied a setting, through the Source enum,
 * alongside the candidate value from each of the three sources as an Optional. It does not
 * override equals or hashCode, so instances compare by identity.
 */
package com.jalvelio.dto.volsnap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class ConfigAnnotationDto<T> {

    public enum Source {DEFAULTED, STORED, PROFILED}

    private final Source source;

    /**
     * A bare JsonInclude means ALWAYS, so an empty Optional is still written rather than dropped,
     * overriding any wider inclusion setting.
     */
    @JsonInclude
    private final Optional<T> defaultValue;

    @JsonInclude
    private final Optional<T> storedValue;

    @JsonInclude
    private final Optional<T> profiledValue;

    /**
     * Arguments are stored without checks, so source and each Optional are null whenever the
     * caller passes null.
     */
    @JsonCreator
    public ConfigAnnotationDto(
            @JsonProperty("source") Source source,
            @JsonProperty("defaultValue") Optional<T> defaultValue,
            @JsonProperty("storedValue") Optional<T> storedValue,
            @JsonProperty("profiledValue") Optional<T> profiledValue
    ) {
        this.source = source;
        this.defaultValue = defaultValue;
        this.storedValue = storedValue;
        this.profiledValue = profiledValue;
    }

    public Source getSource() {
        return source;
    }

    public Optional<T> getDefaultValue() {
        return defaultValue;
    }

    public Optional<T> getProfiledValue() {
        return profiledValue;
    }

    public Optional<T> getStoredValue() {
        return storedValue;
    }

    @Override
    public String toString() {
        return "ConfigAnnotation{" +
                "source=" + source +
                ", defaultValue=" + defaultValue +
                ", storedValue=" + storedValue +
                ", profiledValue=" + profiledValue +
                '}';
    }
}
