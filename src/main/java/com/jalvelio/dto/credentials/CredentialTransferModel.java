/*
 * Jackson builds this model from JSON through the annotated constructor. The constructor
 * null-checks all three values, so the getters never return null. Equality and hashing cover the
 * id, the type and the credentials, and the credentials decide equality through their own equals.
 */
package com.jalvelio.dto.credentials;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * Credentials to store under an id, with the kind of feature they belong to. All three properties
 * are required.
 */
public class CredentialTransferModel {

    private final UUID id;
    private final CredentialsType type;
    private final CredentialsModel credentials;

    @JsonCreator
    public CredentialTransferModel(@JsonProperty(value = "id", required = true) UUID id,
                                   @JsonProperty(value = "type", required = true) CredentialsType type,
                                   @JsonProperty(value = "credentials", required = true) CredentialsModel credentials) {
        // Required properties that arrive as JSON null get past Jackson, so these checks are what
        // reject them, with a NullPointerException naming the field.
        this.id = Preconditions.checkNotNull(id, "id");
        this.type = Preconditions.checkNotNull(type, "type");
        this.credentials = Preconditions.checkNotNull(credentials, "credentials");
    }

    public UUID getId() {
        return id;
    }

    public CredentialsType getType() {
        return type;
    }

    public CredentialsModel getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialTransferModel that = (CredentialTransferModel) o;
        return Objects.equals(id, that.id) &&
                type == that.type &&
                Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, credentials);
    }

    @Override
    public String toString() {
        // The credentials are printed through their own toString, which in CredentialsModel shows
        // the username and masks the password.
        return "CredentialTransferModel{" +
                "id=" + id +
                ", type=" + type +
                ", credentials=" + credentials +
                '}';
    }
}
