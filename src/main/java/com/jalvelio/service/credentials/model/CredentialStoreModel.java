/*
 * Immutable store entry, read by Jackson through the annotated constructor or made in code with
 * the nested Builder; both paths end in the same null-checking constructor. Equality and hash
 * cover all three fields, so the entry lists of two store models compare element by element.
 */
package com.jalvelio.service.credentials.model;

import com.jalvelio.dto.credentials.CredentialsType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * A store entry: the id of what uses the credentials (e.g. a location), its kind, and the id of
 * the credentials record it uses.
 */
public class CredentialStoreModel {

    private final UUID id;
    private final CredentialsType type;
    private final UUID credentialsId;

    @JsonCreator
    public CredentialStoreModel(@JsonProperty(value = "id", required = true) UUID id,
                                @JsonProperty(value = "type", required = true) CredentialsType type,
                                @JsonProperty(value = "credentialsId", required = true) UUID credentialsId) {
        // Each field is required in JSON and rejected here when null, so no entry exists with a
        // missing id, type or credentials id.
        this.id = Preconditions.checkNotNull(id, "id");
        this.type = Preconditions.checkNotNull(type, "type");
        this.credentialsId = Preconditions.checkNotNull(credentialsId, "credentialsId");
    }

    public UUID getId() {
        return id;
    }

    public CredentialsType getType() {
        return type;
    }

    public UUID getCredentialsId() {
        return credentialsId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialStoreModel that = (CredentialStoreModel) o;
        return Objects.equals(id, that.id) &&
                type == that.type &&
                Objects.equals(credentialsId, that.credentialsId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, credentialsId);
    }

    /**
     * Collects the three values; {@link #build()} fails when one is missing.
     */
    public static class Builder {
        /**
         * The fields start null and may be set in any order or overwritten; calling build with
         * none set fails on the id check first.
         */
        private UUID id;
        private CredentialsType type;
        private UUID credentialsId;

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder type(CredentialsType type) {
            this.type = type;
            return this;
        }

        public Builder credentialsId(UUID credentialsId) {
            this.credentialsId = credentialsId;
            return this;
        }

        /**
         * Each call makes a new entry from the current values, so one builder can produce several
         * entries.
         */
        public CredentialStoreModel build() {
            return new CredentialStoreModel(id, type, credentialsId);
        }
    }
}
