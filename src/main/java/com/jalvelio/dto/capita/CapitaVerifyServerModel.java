/*
 * Immutable JSON value that pairs a server id, module, server name, authentication model and
 * optional dump path. It fulfils the CapitaSqlServerModel contract through its id, server and
 * authentication getters. Unlike the user server entry, its constructor stores every argument as
 * given, with no fallback from flat credential properties and no defaulting. A missing
 * "authentication" object therefore leaves that field null. Its Builder, by contrast, always
 * assembles a fresh AuthenticationModel from separate credential parts.
 */
package com.jalvelio.dto.capita;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * NON_NULL drops null fields such as server or authentication on output; unlike the NON_EMPTY rule
 * on the sibling models, it still writes empty strings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CapitaVerifyServerModel implements CapitaSqlServerModel {
    private final UUID id;
    private final CapitaModule capitaModule;
    private final String server;
    private final AuthenticationModel authenticationModel;
    private final Optional<String> dumpPath;

    /**
     * Public, so callers may construct it directly. Only "id" is required, and the other
     * arguments, including authentication, may be null.
     */
    @JsonCreator
    public CapitaVerifyServerModel(@JsonProperty(value = "id", required = true) UUID id,
                                   @JsonProperty("module") CapitaModule capitaModule,
                                   @JsonProperty("server") String server,
                                   @JsonProperty("authentication") AuthenticationModel authenticationModel,
                                   @JsonProperty("dumpPath") Optional<String> dumpPath) {
        this.id = id;
        this.capitaModule = capitaModule;
        this.server = server;
        this.authenticationModel = authenticationModel;
        this.dumpPath = dumpPath;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public CapitaModule getCapitaModule() {
        return capitaModule;
    }

    @Override
    public String getServer() {
        return server;
    }

    /**
     * Renames the written property to "authentication", the same name the constructor reads, so
     * output from this getter can be read back.
     */
    @Override
    @JsonProperty("authentication")
    public AuthenticationModel getAuthenticationModel() {
        return authenticationModel;
    }

    public Optional<String> getDumpPath() {
        return dumpPath;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null, so no separate null check is needed. No identity
        // shortcut is taken, and all five fields are compared.
        if (!(o instanceof CapitaVerifyServerModel)) {
            return false;
        }
        CapitaVerifyServerModel that = (CapitaVerifyServerModel) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(capitaModule, that.capitaModule) &&
                Objects.equals(server, that.server) &&
                Objects.equals(authenticationModel, that.authenticationModel) &&
                Objects.equals(dumpPath, that.dumpPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, capitaModule, server, authenticationModel, dumpPath);
    }

    @Override
    public String toString() {
        return "CapitaVerifyServerModel{" +
                "id=" + id +
                ", capitaModule=" + capitaModule +
                ", server='" + server + '\'' +
                ", authenticationModel=" + authenticationModel +
                ", dumpPath=" + dumpPath +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Has no authentication setter: credentials, encrypted credentials and the error flag are kept
     * apart and are combined only in build().
     */
    public static class Builder {
        private UUID id;
        private CapitaModule capitaModule;
        private String server;
        private String dumpPath;

        private CredentialsModel credentials;
        private String credentialsEncrypted;
        private boolean decryptionError;

        private Builder() {
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder module(CapitaModule capitaModule) {
            this.capitaModule = capitaModule;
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

        /**
         * Unset fields stay null, so build() wraps the credential parts and the dump path in
         * Optional.ofNullable. For example, setting only credentialsEncrypted gives an
         * AuthenticationModel of Optional.empty(), Optional.of(that string) and false.
         */
        public CapitaVerifyServerModel build() {
            return new CapitaVerifyServerModel(
                    id,
                    capitaModule,
                    server,
                    new AuthenticationModel(
                            Optional.ofNullable(credentials),
                            Optional.ofNullable(credentialsEncrypted),
                            decryptionError),
                    Optional.ofNullable(dumpPath)
            );
        }
    }
}
