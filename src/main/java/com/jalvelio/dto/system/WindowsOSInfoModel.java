/*
 * Keeps four identifying properties of the running operating system out of a full
 * Win32_OperatingSystem dump and writes them back under the same WMI names. All four stay strings
 * as read, with no parsing of version or build, and equality and hashing cover every field.
 */
package com.jalvelio.dto.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The operating system as reported by PowerShell's {@code Get-WmiObject Win32_OperatingSystem | select *};
 * the JSON keys are the WMI property names, and the many properties not kept here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WindowsOSInfoModel {

    private final String caption;
    /**
     * Held as text, so comparing two versions needs explicit parsing: in plain string order "10.0"
     * sorts before "6.1" because '1' is less than '6'.
     */
    private final String version;
    private final String buildNumber;
    /**
     * The architecture text exactly as WMI reports it; nothing here maps it to a fixed set of
     * values.
     */
    private final String osArchitecture;

    /**
     * Any of the four keys missing from the input leaves its field null; nothing here rejects an
     * incomplete record.
     */
    @JsonCreator
    public WindowsOSInfoModel(
            @JsonProperty("Caption") String caption,
            @JsonProperty("Version") String version,
            @JsonProperty("BuildNumber") String buildNumber,
            @JsonProperty("OSArchitecture") String osArchitecture) {
        this.caption = caption;
        this.version = version;
        this.buildNumber = buildNumber;
        this.osArchitecture = osArchitecture;
    }

    @JsonProperty("Caption")
    public String getCaption() {
        return caption;
    }

    @JsonProperty("Version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("BuildNumber")
    public String getBuildNumber() {
        return buildNumber;
    }

    @JsonProperty("OSArchitecture")
    public String getOsArchitecture() {
        return osArchitecture;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WindowsOSInfoModel that = (WindowsOSInfoModel) o;
        return Objects.equals(caption, that.caption)
                && Objects.equals(version, that.version)
                && Objects.equals(buildNumber, that.buildNumber)
                && Objects.equals(osArchitecture, that.osArchitecture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(caption, version, buildNumber, osArchitecture);
    }

    @Override
    public String toString() {
        return "WindowsOSInfoModel{" + "caption='" + caption + "'" + ", " + "version='" + version + "'" + ", " + "buildNumber='" + buildNumber + "'" + ", " + "osArchitecture='" + osArchitecture + "'" + "}";
    }
}
