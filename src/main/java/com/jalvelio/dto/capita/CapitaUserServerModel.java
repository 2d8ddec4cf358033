/*
 * Immutable JSON value for one server entry with an id, an optional server name, an authentication
 * model, an optional dump path and a set of database entries. When read from JSON, authentication
 * comes from a nested "authentication" object. If that object is absent, the constructor wraps
 * three flat credential properties into an AuthenticationModel instead. When written, only the
 * nested form appears, since no getter exposes the flat properties. The Builder always takes the
 * flat route, and builder(model) unpacks an existing entry into those parts for editing.
 */
package com.jalvelio.dto.capita;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CapitaUserServerModel {
    private final UUID id;
    private final Optional<String> server;

    private final AuthenticationModel authenticationModel;
    private final Optional<String> dumpPath;

    private final Set<CapitaUserDatabaseModel> databases;

    /**
     * Private, so instances come only from Jackson or the Builder. id is required in JSON, while a
     * missing "credentials:error" binds as false because the parameter is a primitive boolean.
     */
    @JsonCreator
    private CapitaUserServerModel(@JsonProperty(value = "id", required = true) UUID id,
                                  @JsonProperty("server") Optional<String> server,
                                  @JsonProperty("credentials") Optional<CredentialsModel> credentials,
                                  @JsonProperty("credentials:encrypted") Optional<String> credentialsEncrypted,
                                  @JsonProperty("credentials:error") boolean decryptionError,
                                  @JsonProperty("authentication") AuthenticationModel authenticationModel,
                                  @JsonProperty("dumpPath") Optional<String> dumpPath,
                                  @JsonProperty("databases") Set<CapitaUserDatabaseModel> databases) {
        this.id = id;
        this.server = server;

        // without an authentication object, build one from the separate credential properties
        this.authenticationModel = authenticationModel == null
                ? new AuthenticationModel(credentials, credentialsEncrypted, decryptionError)
                : authenticationModel;

        this.dumpPath = dumpPath;

        // A null database set becomes an empty unmodifiable set; a non-null one is copied, so the
        // caller's set can change without affecting this entry.
        this.databases = databases != null ? Sets.newHashSet(databases) : Collections.emptySet();
    }

    public UUID getId() {
        return id;
    }

    public Optional<String> getServer() {
        return server;
    }

    /**
     * The annotation ties the getter to the same "authentication" name the constructor reads, so
     * the written object can be read back through the nested branch.
     */
    @JsonProperty("authentication")
    public AuthenticationModel getAuthenticationModel() {
        return authenticationModel;
    }

    public Optional<String> getDumpPath() {
        return dumpPath;
    }

    public Set<CapitaUserDatabaseModel> getDatabases() {
        return databases;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaUserServerModel that = (CapitaUserServerModel) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(server, that.server) &&
                Objects.equals(authenticationModel, that.authenticationModel) &&
                Objects.equals(dumpPath, that.dumpPath) &&
                Objects.equals(databases, that.databases);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, server, authenticationModel, dumpPath, databases);
    }

    @Override
    public String toString() {
        return "CapitaUserServerModel{" +
                "id=" + id +
                ", server=" + server +
                ", authenticationModel=" + authenticationModel +
                ", dumpPath=" + dumpPath +
                ", databases=" + databases +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaUserServerModel model) {
        return new Builder(model);
    }

    public static class Builder {
        private UUID id;
        private String server;
        private String dumpPath;
        private CredentialsModel credentials;
        private String credentialsEncrypted;
        private boolean decryptionError;
        private Set<CapitaUserDatabaseModel> databases;

        private Builder() {
        }

        /**
         * Splits the model's authentication into credentials, encrypted credentials and error flag
         * through the AuthenticationModel accessors, turning empty optionals into nulls. The
         * database set is held as it is and copied by the constructor in build().
         */
        private Builder(CapitaUserServerModel model) {
            this.id = model.getId();
            this.server = model.getServer().orElse(null);
            this.dumpPath = model.getDumpPath().orElse(null);
            this.credentials = model.getAuthenticationModel().getCredentials().orElse(null);
            this.credentialsEncrypted = model.getAuthenticationModel().getCredentialsEncrypted().orElse(null);
            this.decryptionError = model.getAuthenticationModel().isDecryptionError();
            this.databases = model.getDatabases();
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder server(String server) {
            this.server = server;
            return this;
        }

        public Builder dumpPath(String dumpPath) {
            this.dumpPath = dumpPath;
            return this;
        }

        public Builder credentials(CredentialsModel credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder credentialsEncrypted(String credentialsEncrypted) {
            this.credentialsEncrypted = credentialsEncrypted;
            return this;
        }

        public Builder decryptionError(boolean decryptionError) {
            this.decryptionError = decryptionError;
            return this;
        }

        public Builder databases(Set<CapitaUserDatabaseModel> databases) {
            // Copied at once; a null argument throws NullPointerException from Guava. Never
            // calling this method leaves the field null, which the constructor turns into an empty
            // set.
            this.databases = Sets.newHashSet(databases);
            return this;
        }

        public CapitaUserServerModel build() {
            // Fails with NullPointerException and the message "id required" before any object is
            // made, matching the JSON rule that id is required.
            Preconditions.checkNotNull(id, "id required");
            // Passing null as the authentication argument makes the constructor build the
            // AuthenticationModel from the three flat values. For example, setting only
            // credentials gives Optional.of(credentials), Optional.empty() and false.
            return new CapitaUserServerModel(
                    id,
                    Optional.ofNullable(server),
                    Optional.ofNullable(credentials),
                    Optional.ofNullable(credentialsEncrypted),
                    decryptionError,
                    null,
                    Optional.ofNullable(dumpPath),
                    databases
            );
        }
    }
}
