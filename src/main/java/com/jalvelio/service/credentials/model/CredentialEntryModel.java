/*
 * Immutable value pairing a credentials id with its credentials, read and written by Jackson
 * through the annotated constructor. Equality covers both fields, so two records with the same id
 * but different credentials are not equal.
 */
package com.jalvelio.service.credentials.model;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * One stored set of credentials under its credentials id; store entries point at it by that id,
 * so entries with equal credentials share one record.
 */
public class CredentialEntryModel {

    private final UUID credentialsId;
    private final CredentialsModel credentials;

    @JsonCreator
    public CredentialEntryModel(@JsonProperty(value = "credentialsId", required = true) UUID credentialsId,
                                @JsonProperty(value = "credentials", required = true) CredentialsModel credentials) {
        // Both JSON properties are required and also checked here, so a record made in code, or
        // from JSON holding an explicit null, fails with NullPointerException.
        this.credentialsId = Preconditions.checkNotNull(credentialsId, "credentialsId");
        this.credentials = Preconditions.checkNotNull(credentials, "credentials");
    }

    public UUID getCredentialsId() {
        return credentialsId;
    }

    public CredentialsModel getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialEntryModel that = (CredentialEntryModel) o;
        // Relies on CredentialsModel's own equals, so record equality goes only as deep as that
        // class defines it.
        return Objects.equals(credentialsId, that.credentialsId) &&
                Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(credentialsId, credentials);
    }
}
