/*
 * Abstract, immutable Jackson data holder for one location: whether it is enabled, its path,
 * whether that path is on the network, and optional credentials. Jackson builds instances through
 * the annotated constructor, which concrete subclasses must call. The NON_EMPTY inclusion leaves
 * values such as a null path or an empty Optional out of written JSON. Equality and hashing cover
 * all five fields and require the exact same runtime class, so two different subclasses with
 * identical values are never equal.
 */
package com.jalvelio.dto.location;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public abstract class LocationTransferModel {

    private final boolean enabled;
    private final String path;
    private final boolean networkPath;
    private final boolean credentialsEnabled;
    /**
     * Held apart from credentialsEnabled; the constructor does not check that the flag and the
     * presence of credentials agree.
     */
    private final Optional<CredentialsModel> credentials;

    @JsonCreator
    public LocationTransferModel(
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("path") String path,
            @JsonProperty("networkPath") boolean networkPath,
            @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
            @JsonProperty("credentials") Optional<CredentialsModel> credentials
    ) {
        this.enabled = enabled;
        this.path = path;
        this.networkPath = networkPath;
        this.credentialsEnabled = credentialsEnabled;
        this.credentials = credentials;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPath() {
        return path;
    }

    public boolean isNetworkPath() {
        return networkPath;
    }

    public boolean isCredentialsEnabled() {
        return credentialsEnabled;
    }

    public Optional<CredentialsModel> getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationTransferModel that = (LocationTransferModel) o;

        if (enabled != that.enabled) return false;
        if (networkPath != that.networkPath) return false;
        if (credentialsEnabled != that.credentialsEnabled) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return credentials != null ? credentials.equals(that.credentials) : that.credentials == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with the usual multiplier of 31, counting
        // booleans as 1 or 0 and a null path or credentials as 0. Example: enabled true, null
        // path, both flags false and null credentials give 1, 31, 961, 29791 and finally 923521.
        int result = (enabled ? 1 : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (networkPath ? 1 : 0);
        result = 31 * result + (credentialsEnabled ? 1 : 0);
        result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
        return result;
    }
}
