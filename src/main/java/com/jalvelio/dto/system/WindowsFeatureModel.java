/*
 * Binds one feature entry from either PowerShell command to a single shape with final fields, and
 * writes it back with the keys Name, DisplayName and State whichever command produced it.
 * Equality, hashing and toString all cover the three fields.
 */
package com.jalvelio.dto.system;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An enabled Windows feature: from {@code Get-WindowsFeature} (Name, DisplayName) on servers, or
 * {@code Get-WindowsOptionalFeature -Online} (FeatureName, State) on desktops; other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WindowsFeatureModel {

    private final String name;
    private final String displayName;
    private final String state;

    /**
     * The alias lets a FeatureName key fill name, but serialisation always writes it under Name,
     * so the desktop key name does not survive a round trip. A key missing from the input leaves
     * its field null; nothing here rejects an incomplete entry.
     */
    @JsonCreator
    public WindowsFeatureModel(
            @JsonProperty("Name") @JsonAlias("FeatureName") String name,
            @JsonProperty("DisplayName") String displayName,
            @JsonProperty("State") String state) {
        this.name = name;
        this.displayName = displayName;
        this.state = state;
    }

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    @JsonProperty("DisplayName")
    public String getDisplayName() {
        return displayName;
    }

    @JsonProperty("State")
    public String getState() {
        return state;
    }

    /**
     * Null-tolerant comparison of all three fields, so two entries that both lack a display name
     * still compare equal when name and state match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WindowsFeatureModel that = (WindowsFeatureModel) o;
        return Objects.equals(name, that.name)
                && Objects.equals(displayName, that.displayName)
                && Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, displayName, state);
    }

    @Override
    public String toString() {
        return "WindowsFeatureModel{" + "name='" + name + "'" + ", " + "displayName='" + displayName + "'" + ", " + "state='" + state + "'" + "}";
    }
}
