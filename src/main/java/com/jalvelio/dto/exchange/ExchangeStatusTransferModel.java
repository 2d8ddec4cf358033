/*
 * Immutable pair of flags that reports whether the service is enabled and whether a backup is
 * running. Jackson reads and writes it through the annotated constructor, which marks both
 * properties as required. Equality, hash and toString all derive from the two flags.
 */
package com.jalvelio.dto.exchange;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * Transfer model for exchange status
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExchangeStatusTransferModel {

    /**
     * Is exchange service active
     */
    private final boolean enabled;

    /**
     * Is the backup running
     */
    private final boolean running;

    @JsonCreator
    public ExchangeStatusTransferModel(@JsonProperty(value = "enabled", required = true) boolean enabled,
                                       @JsonProperty(value = "running", required = true) boolean running) {
        this.enabled = enabled;
        this.running = running;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExchangeStatusTransferModel that = (ExchangeStatusTransferModel) o;
        return enabled == that.enabled &&
                running == that.running;
    }

    @Override
    public int hashCode() {
        // Guava boxes both flags and hashes them as an array, so the result depends on their
        // order.
        return Objects.hashCode(enabled, running);
    }

    @Override
    public String toString() {
        // Produces text such as ExchangeStatusTransferModel{enabled=true, running=false}.
        return "ExchangeStatusTransferModel{" +
                "enabled=" + enabled +
                ", running=" + running +
                '}';
    }
}
