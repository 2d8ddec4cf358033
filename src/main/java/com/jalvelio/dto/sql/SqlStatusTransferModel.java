/*
 * Immutable Jackson model reporting two flags, whether the SQL feature is enabled and whether it
 * is running. Both flags are required on input, and the class supplies value equality and a
 * readable toString.
 */
package com.jalvelio.dto.sql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * Both fields are primitive and can never be null, so NON_NULL never drops either one from the
 * output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SqlStatusTransferModel {

    private final boolean enabled;
    private final boolean running;

    @JsonCreator
    public SqlStatusTransferModel(@JsonProperty(value = "enabled", required = true) boolean enabled,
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

    @java.lang.Override
    public boolean equals(java.lang.Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SqlStatusTransferModel that = (SqlStatusTransferModel) o;
        return enabled == that.enabled && running == that.running;
    }

    @java.lang.Override
    public int hashCode() {
        // Uses Guava's Objects.hashCode over the same two flags that equals compares.
        return Objects.hashCode(enabled, running);
    }

    @java.lang.Override
    public String toString() {
        return "SqlStatusTransferModel{" + "enabled=" + enabled + ", running=" + running + '}';
    }
}
