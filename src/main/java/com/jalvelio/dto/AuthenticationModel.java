/*
 * Immutable value that Jackson reads and writes under the JSON keys "credentials",
 * "credentials:encrypted" and "credentials:error", holding plain credentials, an encrypted
 * credentials string and a decryption-error flag. The constructor turns null Optionals into
 * Optional.empty(), so readers never get null from the getters. The nested Builder gathers raw
 * nullable values and wraps them when build() runs, so a field left unset and a field set to null
 * both become empty. Equality, hashing and toString cover all three fields.
 */
package com.jalvelio.dto;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * NON_EMPTY asks Jackson to leave empty values out when writing this object.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AuthenticationModel {

    @JsonProperty("credentials") private final Optional<CredentialsModel> credentials;
    @JsonProperty("credentials:encrypted") private final Optional<String> credentialsEncrypted;
    /**
     * A missing "credentials:error" key reaches the constructor as the primitive default, false.
     */
    @JsonProperty("credentials:error") private final boolean decryptionError;

    @JsonCreator
    public AuthenticationModel(@JsonProperty("credentials") Optional<CredentialsModel> credentials,
                               @JsonProperty("credentials:encrypted") Optional<String> credentialsEncrypted,
                               @JsonProperty("credentials:error") boolean decryptionError) {
        // Null becomes Optional.empty() so that equals matches a model built without credentials
        // against one built with an explicit empty Optional.
        this.credentials = (credentials == null ) ? Optional.empty() : credentials;
        this.credentialsEncrypted = (credentialsEncrypted == null) ? Optional.empty() : credentialsEncrypted;
        this.decryptionError = decryptionError;
    }

    public Optional<CredentialsModel> getCredentials() {
        return credentials;
    }

    public Optional<String> getCredentialsEncrypted() {
        return credentialsEncrypted;
    }

    public boolean isDecryptionError() {
        return decryptionError;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthenticationModel))
            return false;

        AuthenticationModel model = (AuthenticationModel) obj;
        // decryptionError is boxed here, so Objects.equals compares Boolean values.
        return Objects.equals(credentials, model.credentials) &&
               Objects.equals(credentialsEncrypted, model.credentialsEncrypted) &&
               Objects.equals(decryptionError, model.decryptionError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(credentials, credentialsEncrypted, decryptionError);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("credentials", credentials)
                .add("credentialsEncrypted", credentialsEncrypted)
                .add("decryptionError", decryptionError)
                .toString();
    }

    /**
     * Mutable collector: credentials and credentialsEncrypted start null and decryptionError
     * false, so build() with no setters gives two empty Optionals and false. Each setter returns
     * this for chaining, and a later call overwrites an earlier one.
     */
    public static class Builder {
        private CredentialsModel credentials;
        private String credentialsEncrypted;
        private boolean decryptionError;

        /**
         * Wraps the pair in a new CredentialsModel and replaces any credentials set before.
         */
        public Builder credentials(String username, String password) {
            return credentials( new CredentialsModel(username, password) );
        }

        public Builder credentials(CredentialsModel credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder credentialsEncrypted(String credentialsEncrypted) {
            this.credentialsEncrypted = credentialsEncrypted;
            return this;
        }

        /**
         * The Boolean is unboxed into the primitive field, so the argument must not be null.
         */
        public Builder decryptionError(Boolean decryptionError) {
            this.decryptionError = decryptionError;
            return this;
        }

        /**
         * Optional.ofNullable maps each unset (null) field to Optional.empty() before the
         * constructor runs.
         */
        public AuthenticationModel build() {
            return new AuthenticationModel(
                    Optional.ofNullable(credentials),
                    Optional.ofNullable(credentialsEncrypted),
                    decryptionError);
        }
    }
}
