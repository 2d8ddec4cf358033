/*
 * Immutable settings for a destination: its path, whether it is a network location, optional
 * credentials and whether files should be moved there. Jackson builds it through the annotated
 * constructor, which fills in defaults for missing flags. Code builds it through the nested
 * Builder, whose create passes that same constructor fully populated values. Equality and hashing
 * cover all four fields.
 */
package com.jalvelio.dto.locations;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

public class LocationModel {

    private final String destinationPath;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final boolean networkLocation;
    private final Optional<CredentialsModel> credentials;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final boolean moveFilesToDestinationRequested;

    public String getDestinationPath() {
        return destinationPath;
    }

    public boolean isMoveFilesToDestinationRequested() {
        return moveFilesToDestinationRequested;
    }

    public boolean isNetworkLocation() {
        return networkLocation;
    }

    public Optional<CredentialsModel> getCredentials() {
        return credentials;
    }

    /**
     * Jackson rejects JSON without destinationPath; an absent networkLocation becomes false and an
     * absent moveFilesToDestinationRequested becomes true. The two flag Optionals must not
     * themselves be null, since orElse is called on them, and the credentials Optional is stored
     * as given.
     */
    @JsonCreator
    public LocationModel(@JsonProperty(value = "destinationPath", required = true) String destinationPath,
                         @JsonProperty("networkLocation") Optional<Boolean> networkLocation,
                         @JsonProperty("credentials") Optional<CredentialsModel> credentials,
                         @JsonProperty("moveFilesToDestinationRequested") Optional<Boolean> moveFilesToDestinationRequested) {
        this.destinationPath = destinationPath;
        this.networkLocation = networkLocation.orElse(false);
        this.credentials = credentials;
        this.moveFilesToDestinationRequested = moveFilesToDestinationRequested.orElse(true);
    }

    @Override
    public String toString() {
        return "LocationModel{" +
                "destinationPath='" + destinationPath + '\'' +
                ", networkLocation=" + networkLocation +
                ", credentials=" + credentials +
                ", moveFilesToDestinationRequested=" + moveFilesToDestinationRequested +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationModel that = (LocationModel) o;
        // Flags are compared with ==, and the path and credentials through Objects.equals, which
        // counts two nulls as equal.
        return networkLocation == that.networkLocation &&
                moveFilesToDestinationRequested == that.moveFilesToDestinationRequested &&
                Objects.equals(destinationPath, that.destinationPath) &&
                Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destinationPath, networkLocation, credentials, moveFilesToDestinationRequested);
    }

    /**
     * Defaults match the JSON defaults: files are moved, the location is local and there are no
     * credentials. Each setter returns the builder for chaining, and the flag setters only switch
     * a default one way.
     */
    public static class Builder {
        private final String destinationPath;
        boolean moveFilesToDestinationRequested = true;
        boolean networkLocation = false;
        private CredentialsModel credentials;

        public Builder(String destinationPath) {
            this.destinationPath = destinationPath;
        }

        public Builder setLocationWithoutMovingFiles() {
            moveFilesToDestinationRequested = false;
            return this;
        }

        public Builder setCredentials(CredentialsModel credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder isNetworkLocation() {
            networkLocation = true;
            return this;
        }

        /**
         * ofNullable turns unset credentials into an empty Optional, so built instances never hold
         * a null credentials reference.
         */
        public LocationModel create() {
            return new LocationModel(
                    destinationPath,
                    Optional.of(networkLocation),
                    Optional.ofNullable(credentials),
                    Optional.of(moveFilesToDestinationRequested));
        }
    }
}
