/*
 * Reports two flags for the generic VSS provider, whether it is supported and whether it is
 * enabled, as an immutable value that Jackson builds through the annotated constructor. equals and
 * hashCode both use just these two flags, so two instances with the same pair are interchangeable.
 */
package com.jalvelio.dto.vss.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenericVssStatusTransferModel {
    private final boolean supported;
    private final boolean enabled;

    /**
     * Both properties are marked required, so Jackson fails deserialisation when either is missing
     * from the JSON instead of defaulting it to false.
     */
    @JsonCreator
    public GenericVssStatusTransferModel(
            @JsonProperty(value = "supported", required = true) final boolean supported,
            @JsonProperty(value = "enabled", required = true) final boolean enabled) {
        this.supported = supported;
        this.enabled = enabled;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final GenericVssStatusTransferModel that = (GenericVssStatusTransferModel) o;
        return enabled == that.enabled &&
                supported == that.supported;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(enabled, supported);
    }

    @Override
    public String toString() {
        return "GenericVssStatusTransferModel{" +
                "supported=" + supported +
                ", enabled=" + enabled +
                '}';
    }
}
