/*
 * Immutable pair of enabled and running flags that Jackson reads and writes, with value equality
 * and a readable toString.
 */
package com.jalvelio.dto.hyperv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * NON_NULL has no effect here because both fields are primitives, so both flags are always
 * written.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HyperVStatusTransferModel {
    private final boolean enabled;
    private final boolean running;

    /**
     * Both properties are required, so input without either one fails deserialization instead of
     * defaulting to false.
     */
    @JsonCreator
    public HyperVStatusTransferModel(@JsonProperty(value = "enabled", required = true) boolean enabled,
                                     @JsonProperty(value = "running", required = true) boolean running) {
        this.enabled = enabled;
        this.running = running;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            HyperVStatusTransferModel that = (HyperVStatusTransferModel)o;
            return this.enabled == that.enabled && this.running == that.running;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Objects.hash boxes the flags (true hashes to 1231, false to 1237); enabled=true and
        // running=false give 31*(31+1231)+1237 = 40359.
        return Objects.hash(this.enabled, this.running);
    }

    public String toString() {
        return "HyperVStatusTransferModel{enabled=" + this.enabled + ", running=" + this.running + "}";
    }
}
