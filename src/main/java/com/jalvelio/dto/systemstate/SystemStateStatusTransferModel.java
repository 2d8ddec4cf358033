package com.jalvelio.dto.systemstate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Whether the system state feature is part of the backup. The flag is a primitive, so it is always
 * written.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SystemStateStatusTransferModel {
    private final boolean enabled;

    /**
     * The property is required, so JSON without it fails to deserialize rather than defaulting to
     * false.
     */
    @JsonCreator
    public SystemStateStatusTransferModel(@JsonProperty(value = "enabled", required = true) boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Jackson derives the property name "enabled" from isEnabled, which matches the creator key.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Equality rests on the flag alone.
        return this.enabled == ((SystemStateStatusTransferModel) o).enabled;
    }

    @Override
    public int hashCode() {
        // Equal flags always give equal hashes, matching equals.
        return Objects.hash(this.enabled);
    }

    @Override
    public String toString() {
        return "SystemStateStatusTransferModel{enabled=" + this.enabled + "}";
    }
}
