/*
 * An immutable settings value built by Jackson through the annotated constructor. accessType must
 * be non-null, a null password becomes empty, and the enabled flag, being a primitive, reads as
 * false when its key is missing. Equality and hashing cover all three fields, so two models that
 * differ only in their password are unequal.
 */
package com.jalvelio.dto.remote;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

/**
 * Remote access (tunnel) settings as exchanged between UI and service: whether remote management
 * is enabled, the access type, and the access password when one is set or being changed. An absent
 * password is left out of the JSON, and toString never prints it.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RemoteTunnelTransferModel {

    private final boolean remoteManagementEnabled;
    private final RemoteTunnelAccessType accessType;
    private final Optional<String> password;

    @JsonCreator
    public RemoteTunnelTransferModel(
            @JsonProperty("remoteManagementEnabled") boolean remoteManagementEnabled,
            @JsonProperty(value = "accessType", required = true) RemoteTunnelAccessType accessType,
            @JsonProperty("password") Optional<String> password
    ) {
        this.remoteManagementEnabled = remoteManagementEnabled;
        // required=true covers a missing key in JSON. This check also catches an explicit JSON
        // null and direct Java calls, throwing NullPointerException.
        this.accessType = Preconditions.checkNotNull(accessType);
        // Keeping the field non-null matters because equals calls password.equals(...) directly
        // and toString calls password.isPresent(); a null here would throw in both.
        this.password = password == null ? Optional.empty() : password;
    }

    public boolean isRemoteManagementEnabled() {
        return remoteManagementEnabled;
    }

    public RemoteTunnelAccessType getAccessType() {
        return accessType;
    }

    public Optional<String> getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteTunnelTransferModel that = (RemoteTunnelTransferModel) o;
        // Optional.equals treats two empty passwords as equal, while an empty one and a present
        // one, or two different strings, are not equal.
        return remoteManagementEnabled == that.remoteManagementEnabled
                && accessType == that.accessType
                && password.equals(that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(remoteManagementEnabled, accessType, password);
    }

    @Override
    public String toString() {
        return "RemoteTunnelTransferModel{" +
                "remoteManagementEnabled=" + remoteManagementEnabled +
                ", accessType=" + accessType +
                ", password=" + (password.isPresent() ? "****" : "none") +
                '}';
    }
}
