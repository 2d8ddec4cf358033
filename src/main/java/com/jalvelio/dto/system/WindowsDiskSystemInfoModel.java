/*
 * Holds one volume read from PowerShell JSON and writes it back under the same WMI keys, because
 * each getter carries the same @JsonProperty name as its constructor parameter. Jackson builds the
 * object through the annotated constructor, skips keys it does not know, and the fields are final
 * afterwards. Equality and hashing cover all nine fields, so two volumes are equal only when every
 * reported value matches.
 */
package com.jalvelio.dto.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One volume as reported by PowerShell's {@code Get-WmiObject Win32_Volume | select Name,Label,
 * DriveLetter,Capacity,FreeSpace,FileSystem,BootVolume,SystemVolume,DriveType}; the JSON keys are
 * those WMI property names. The drive type holds the numeric WMI code as read, or the DriveType
 * constant name once mapped. A volume without a drive letter has an empty one, never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WindowsDiskSystemInfoModel {

    private final String name;
    private final String label;
    private final String driveLetter;
    /**
     * Under Jackson's default settings a missing or null Capacity becomes 0 for this primitive, so
     * a 0 here cannot be told apart from an absent value; the same holds for free space and the
     * two flags (false).
     */
    private final long capacityBytes;
    private final long freeSpaceBytes;
    private final String fileSystem;
    private final boolean bootVolume;
    private final boolean systemVolume;
    private final String driveType;

    @JsonCreator
    public WindowsDiskSystemInfoModel(
            @JsonProperty("Name") String name,
            @JsonProperty("Label") String label,
            @JsonProperty("DriveLetter") String driveLetter,
            @JsonProperty("Capacity") long capacityBytes,
            @JsonProperty("FreeSpace") long freeSpaceBytes,
            @JsonProperty("FileSystem") String fileSystem,
            @JsonProperty("BootVolume") boolean bootVolume,
            @JsonProperty("SystemVolume") boolean systemVolume,
            @JsonProperty("DriveType") String driveType) {
        this.name = name;
        this.label = label;
        // A JSON null and an absent DriveLetter both end up as "", so a round trip writes "" where
        // the input had null; this normalisation is also what lets equals call driveLetter.equals
        // without a null check.
        this.driveLetter = driveLetter == null ? "" : driveLetter;
        this.capacityBytes = capacityBytes;
        this.freeSpaceBytes = freeSpaceBytes;
        this.fileSystem = fileSystem;
        this.bootVolume = bootVolume;
        this.systemVolume = systemVolume;
        this.driveType = driveType;
    }

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    @JsonProperty("Label")
    public String getLabel() {
        return label;
    }

    @JsonProperty("DriveLetter")
    public String getDriveLetter() {
        return driveLetter;
    }

    @JsonProperty("Capacity")
    public long getCapacityBytes() {
        return capacityBytes;
    }

    @JsonProperty("FreeSpace")
    public long getFreeSpaceBytes() {
        return freeSpaceBytes;
    }

    @JsonProperty("FileSystem")
    public String getFileSystem() {
        return fileSystem;
    }

    @JsonProperty("BootVolume")
    public boolean isBootVolume() {
        return bootVolume;
    }

    @JsonProperty("SystemVolume")
    public boolean isSystemVolume() {
        return systemVolume;
    }

    @JsonProperty("DriveType")
    public String getDriveType() {
        return driveType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WindowsDiskSystemInfoModel that = (WindowsDiskSystemInfoModel) o;
        // Compares the primitive fields first as a cheap early exit; driveLetter needs no
        // Objects.equals because the constructor never stores null.
        return capacityBytes == that.capacityBytes && freeSpaceBytes == that.freeSpaceBytes
                && bootVolume == that.bootVolume && systemVolume == that.systemVolume
                && Objects.equals(name, that.name) && Objects.equals(label, that.label)
                && driveLetter.equals(that.driveLetter) && Objects.equals(fileSystem, that.fileSystem)
                && Objects.equals(driveType, that.driveType);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal volumes always produce equal
        // hash codes.
        return Objects.hash(name, label, driveLetter, capacityBytes, freeSpaceBytes, fileSystem, bootVolume,
                systemVolume, driveType);
    }

    @Override
    public String toString() {
        // Quotes each string field, so an empty drive letter prints as driveLetter='' and a null
        // label as label='null'.
        return "WindowsDiskSystemInfoModel{name='" + name + "', label='" + label + "', driveLetter='" + driveLetter
                + "', capacityBytes=" + capacityBytes + ", freeSpaceBytes=" + freeSpaceBytes + ", fileSystem='"
                + fileSystem + "', bootVolume=" + bootVolume + ", systemVolume=" + systemVolume + ", driveType='"
                + driveType + "'}";
    }
}
