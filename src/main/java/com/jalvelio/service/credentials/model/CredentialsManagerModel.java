package com.jalvelio.service.credentials.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * The credentials store as written (encrypted) to disk: the store entries and the credentials
 * records they point at. Both lists are copied and cannot be changed; editors copy them first.
 */
public class CredentialsManagerModel {

    private final List<CredentialStoreModel> entries;
    private final List<CredentialEntryModel> credentials;

    @JsonCreator
    public CredentialsManagerModel(@JsonProperty("entries") List<CredentialStoreModel> entries,
                                   @JsonProperty("credentials") List<CredentialEntryModel> credentials) {
        // A missing or null list in the stored data loads as an empty list. ImmutableList.copyOf
        // throws NullPointerException on a null element, so an array holding null fails to load.
        this.entries = entries == null ? ImmutableList.of() : ImmutableList.copyOf(entries);
        this.credentials = credentials == null ? ImmutableList.of() : ImmutableList.copyOf(credentials);
    }

    public List<CredentialStoreModel> getEntries() {
        return entries;
    }

    public List<CredentialEntryModel> getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialsManagerModel that = (CredentialsManagerModel) o;
        // ImmutableList equality is positional, so the same entries in a different order give
        // unequal models.
        return Objects.equals(entries, that.entries) &&
                Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, credentials);
    }
}
