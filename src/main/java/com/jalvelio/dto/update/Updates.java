/*
 * Holds an update check result as an immutable value. The constructor requires currentVersion and
 * freezes the version list. The two JsonIgnore helpers work out from that list alone whether an
 * update exists and which version is newest. Under NON_EMPTY inclusion an empty availableVersions
 * list is left out of JSON, and reading it back yields an empty list again.
 */
package com.jalvelio.dto.update;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Result of an update check: the version installed and the newer versions that can be installed,
 * oldest first. No available versions means the installation is up to date.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Updates {

    private final String currentVersion;
    private final List<String> availableVersions;

    @JsonCreator
    public Updates(
            @JsonProperty(value = "currentVersion", required = true) String currentVersion,
            @JsonProperty("availableVersions") List<String> availableVersions
    ) {
        this.currentVersion = Preconditions.checkNotNull(currentVersion);
        // A null list becomes an empty list. Otherwise ImmutableList.copyOf copies it, so later
        // changes to the caller's list do not show here, and a null element throws
        // NullPointerException.
        this.availableVersions = availableVersions == null ? Collections.emptyList() : ImmutableList.copyOf(availableVersions);
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public List<String> getAvailableVersions() {
        return availableVersions;
    }

    /**
     * Derived from the available versions, so kept out of JSON.
     */
    @JsonIgnore
    public boolean isUpdateAvailable() {
        return !availableVersions.isEmpty();
    }

    /**
     * The newest available version, if any.
     */
    @JsonIgnore
    public Optional<String> getLatestVersion() {
        // Takes the last element because the list runs oldest first; for a list [a, b] it returns
        // b.
        return availableVersions.isEmpty()
                ? Optional.empty()
                : Optional.of(availableVersions.get(availableVersions.size() - 1));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Updates that = (Updates) o;
        // The fields are used directly because the constructor guarantees neither is null. An
        // emptyList equals an empty ImmutableList, so null and empty inputs compare equal.
        return currentVersion.equals(that.currentVersion) && availableVersions.equals(that.availableVersions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(currentVersion, availableVersions);
    }

    @Override
    public String toString() {
        return "Updates{currentVersion='" + currentVersion + "', availableVersions=" + availableVersions + '}';
    }
}
