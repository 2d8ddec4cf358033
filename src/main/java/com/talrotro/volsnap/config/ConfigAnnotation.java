package com.talrotro.volsnap.config;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;

import java.util.Optional;

/**
 * Annotation object used in the Volume Snapshot config/profile system
 *
 */
public class ConfigAnnotation<T> {
    /**
     * Source says which of the three values is active. The shown code doesn't check that the
     * matching Optional is present.
     */
    private final Source source;
    private final Optional<T> defaultValue;
    private final Optional<T> storedValue;
    private final Optional<T> profiledValue;

    /**
     * Order and names mirror ConfigAnnotationDto.Source, and toDto maps them one by one.
     */
    public enum Source {
        DEFAULTED,
        STORED,
        PROFILED,
    }

    public ConfigAnnotation(Source source, Optional<T> defaultValue, Optional<T> storedValue, Optional<T> profiledValue) {
        this.source = source;
        this.defaultValue = defaultValue;
        this.storedValue = storedValue;
        this.profiledValue = profiledValue;
    }

    /**
     * @return the source of the value used for the config value
     */
    public Source getSource() {
        return this.source;
    }

    /**
     * @return whether the currently active config value was set by the default
     */
    public boolean isDefaulted() {
        return this.source == Source.DEFAULTED;
    }

    /**
     * @return whether the currently active config value was set by the stored settings
     */
    public boolean isStored() {
        return this.source == Source.STORED;
    }

    /**
     * @return whether the currently active config value was set by a profile
     */
    public boolean isProfiled() {
        return this.source == Source.PROFILED;
    }

    /**
     * @return the value of the config value from the models built in default if it is defined there
     */
    public Optional<T> getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * @return the value of the config value from the profile if it is defined there
     */
    public Optional<T> getProfiledValue() {
        return this.profiledValue;
    }

    /**
     * Returns the stored config value
     */
    public Optional<T> getStoredValue() {
        return this.storedValue;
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

    /**
     * The Optionals are passed to the DTO as they are, with no unwrapping.
     */
    public ConfigAnnotationDto<T> toDto() {
        ConfigAnnotationDto.Source src;
        switch (source) {
            case PROFILED:
                src = ConfigAnnotationDto.Source.PROFILED;
                break;
            case STORED:
                src = ConfigAnnotationDto.Source.STORED;
                break;
            case DEFAULTED:
                src = ConfigAnnotationDto.Source.DEFAULTED;
                break;
            default:
                // Reached only if a constant is added to Source without a case here.
                throw new AssertionError("Unimplemented source " + source);
        }

        return new ConfigAnnotationDto<>(src, defaultValue, storedValue, profiledValue);
    }
}
