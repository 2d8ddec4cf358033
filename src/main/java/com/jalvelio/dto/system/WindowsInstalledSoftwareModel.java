/*
 * Binds one uninstall-registry entry from PowerShell JSON into four final strings and serialises
 * them under the same registry value names. It performs no validation or filtering of its own, and
 * equality and hashing cover all four fields.
 */
package com.jalvelio.dto.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An installed application from the uninstall registry keys (Get-InstalledSoftware): its display
 * name, version, publisher and install date; entries without a display name are dropped by readers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WindowsInstalledSoftwareModel {

    private final String displayName;
    private final String displayVersion;
    private final String publisher;
    /**
     * Kept as the raw string from the registry value; no date parsing happens here, so any format,
     * or an empty string, passes through unchanged.
     */
    private final String installDate;

    /**
     * Every parameter is optional: a key missing from the JSON leaves its field null, DisplayName
     * included, since this constructor drops nothing.
     */
    @JsonCreator
    public WindowsInstalledSoftwareModel(
            @JsonProperty("DisplayName") String displayName,
            @JsonProperty("DisplayVersion") String displayVersion,
            @JsonProperty("Publisher") String publisher,
            @JsonProperty("InstallDate") String installDate) {
        this.displayName = displayName;
        this.displayVersion = displayVersion;
        this.publisher = publisher;
        this.installDate = installDate;
    }

    @JsonProperty("DisplayName")
    public String getDisplayName() {
        return displayName;
    }

    @JsonProperty("DisplayVersion")
    public String getDisplayVersion() {
        return displayVersion;
    }

    @JsonProperty("Publisher")
    public String getPublisher() {
        return publisher;
    }

    @JsonProperty("InstallDate")
    public String getInstallDate() {
        return installDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WindowsInstalledSoftwareModel that = (WindowsInstalledSoftwareModel) o;
        return Objects.equals(displayName, that.displayName)
                && Objects.equals(displayVersion, that.displayVersion)
                && Objects.equals(publisher, that.publisher)
                && Objects.equals(installDate, that.installDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, displayVersion, publisher, installDate);
    }

    /**
     * Null fields print as 'null' inside the quotes, which looks the same as the literal text null
     * in a field.
     */
    @Override
    public String toString() {
        return "WindowsInstalledSoftwareModel{" + "displayName='" + displayName + "'" + ", " + "displayVersion='" + displayVersion + "'" + ", " + "publisher='" + publisher + "'" + ", " + "installDate='" + installDate + "'" + "}";
    }
}
