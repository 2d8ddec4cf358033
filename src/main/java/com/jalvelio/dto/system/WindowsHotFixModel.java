/*
 * Reads one hot-fix row of PowerShell JSON into three final string fields and writes it back under
 * the same keys. Equality and hashing compare all three with null-tolerant checks.
 */
package com.jalvelio.dto.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An installed hot-fix as reported by {@code Get-HotFix | select Description,HotFixID,InstalledBy,InstalledOn}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WindowsHotFixModel {

    private final String description;
    private final String hotFixId;
    private final String installedBy;

    /**
     * InstalledOn from the select list has no field here, so ignoreUnknown is what lets it, and
     * any other extra key, be skipped instead of failing deserialisation; any of the three kept
     * keys left out becomes null.
     */
    @JsonCreator
    public WindowsHotFixModel(
            @JsonProperty("Description") String description,
            @JsonProperty("HotFixID") String hotFixId,
            @JsonProperty("InstalledBy") String installedBy) {
        this.description = description;
        this.hotFixId = hotFixId;
        this.installedBy = installedBy;
    }

    @JsonProperty("Description")
    public String getDescription() {
        return description;
    }

    /**
     * The JSON key is HotFixID with a capital ID while the Java name is hotFixId; the annotation
     * keeps the written key identical to the PowerShell one.
     */
    @JsonProperty("HotFixID")
    public String getHotFixId() {
        return hotFixId;
    }

    @JsonProperty("InstalledBy")
    public String getInstalledBy() {
        return installedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WindowsHotFixModel that = (WindowsHotFixModel) o;
        return Objects.equals(description, that.description)
                && Objects.equals(hotFixId, that.hotFixId)
                && Objects.equals(installedBy, that.installedBy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, hotFixId, installedBy);
    }

    @Override
    public String toString() {
        return "WindowsHotFixModel{" + "description='" + description + "'" + ", " + "hotFixId='" + hotFixId + "'" + ", " + "installedBy='" + installedBy + "'" + "}";
    }
}
