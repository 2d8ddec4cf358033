/*
 * Immutable Jackson-bound holder for a flat LVM settings object with a version, an enabled flag, a
 * size percent and a mount path. It stores what its creator receives and hands it back unchanged.
 */
package com.talrotro.volsnaps.lvm.config.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyLvmConfigModel {
    private final int version;
    private final boolean enabled;
    private final int sizePercent;
    private final String mountPath;

    /**
     * Jackson calls this creator with the named JSON properties. An omitted primitive property
     * arrives as 0 or false, and an omitted mountPath as null.
     */
    @JsonCreator
    public LegacyLvmConfigModel(
            @JsonProperty("version") int version,
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("sizePercent") int sizePercent,
            @JsonProperty("mountPath") String mountPath) {
        this.version = version;
        this.enabled = enabled;
        this.sizePercent = sizePercent;
        this.mountPath = mountPath;
    }

    public int getVersion() {
        return version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSizePercent() {
        return sizePercent;
    }

    public String getMountPath() {
        return mountPath;
    }

    @Override
    public String toString() {
        // mountPath is wrapped in quotes, so a null path prints as 'null'.
        return "LegacyLvmConfigModel{" +
                "version=" + version +
                ", enabled=" + enabled +
                ", sizePercent=" + sizePercent +
                ", mountPath='" + mountPath + '\'' +
                '}';
    }
}
