/*
 * Holds drive letters, critical drive letters and two flags, installed and hostVirtualised, in
 * final fields set once through a Jackson creator constructor. Both lists are required creator
 * properties, so Jackson rejects JSON lacking either. Under Jackson's default settings an absent
 * flag is passed as false. equals and hashCode use Guava's null-safe Objects helpers over the same
 * four fields, keeping the two consistent.
 */
package com.jalvelio.dto.wib;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.List;

public class WibTransferModel {
    private final List<String>  driveLetters;
    private final List<String>  criticalDriveLetters;
    private final boolean       installed;
    private final boolean       hostVirtualised;

    @JsonCreator
    public WibTransferModel(
            @JsonProperty(value = "driveLetters",required = true) List<String> driveLetters,
            @JsonProperty(value = "criticalDriveLetters",required = true) List<String> criticalDriveLetters,
            @JsonProperty(value = "installed") boolean installed,
            @JsonProperty(value="hostVirtualised") boolean hostVirtualised
    ) {
        // The lists are stored as passed rather than copied, so a later change to a caller's list
        // shows up in this object despite the final fields.
        this.driveLetters = driveLetters;
        this.criticalDriveLetters = criticalDriveLetters;
        this.installed = installed;
        this.hostVirtualised = hostVirtualised;
    }

    public List<String> getDriveLetters() {
        return driveLetters;
    }

    public List<String> getCriticalDriveLetters() {
        return criticalDriveLetters;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isHostVirtualised() {
        return hostVirtualised;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WibTransferModel that = (WibTransferModel) o;
        return installed == that.installed && hostVirtualised == that.hostVirtualised
                && Objects.equal(driveLetters, that.driveLetters)
                && Objects.equal(criticalDriveLetters, that.criticalDriveLetters);
    }

    @Override
    public int hashCode() {
        // The varargs call boxes the two booleans and combines all four values into one hash.
        return Objects.hashCode(driveLetters, criticalDriveLetters, installed, hostVirtualised);
    }

    @Override
    public String toString() {
        return "WibTransferModel{driveLetters=" + driveLetters + ", criticalDriveLetters=" + criticalDriveLetters
                + ", installed=" + installed + ", hostVirtualised=" + hostVirtualised + "}";
    }
}
