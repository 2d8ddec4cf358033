/*
 * Immutable version-0 LVM provider config, bound by Jackson through the base class's "version"
 * discriminator. It holds an enabled flag, a default size percent, a mount root string and a
 * per-volume map. Omitted primitives hold false or 0, and the volume map is never null after
 * construction.
 */
package com.talrotro.volsnaps.lvm.config.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

public class LvmProviderConfigModelV0 extends LvmProviderConfigModel {

    private final boolean enabled;
    private final int defaultSnapshotSizePercent;
    private final String snapshotMountRoot;
    /**
     * Keyed by volume name; immutable, and free of null keys and values because
     * ImmutableMap.copyOf rejects them.
     */
    private final Map<String, VolumeConfig> volumeConfig;

    @JsonCreator
    public LvmProviderConfigModelV0(
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("defaultSnapshotSizePercent") int defaultSnapshotSizePercent,
            @JsonProperty("snapshotMountRoot") String snapshotMountRoot,
            @JsonProperty("volumeConfig") Map<String, VolumeConfig> volumeConfig) {
        this.enabled = enabled;
        this.defaultSnapshotSizePercent = defaultSnapshotSizePercent;
        this.snapshotMountRoot = snapshotMountRoot;
        // Copying detaches the field from the caller's map, and a null map (property absent)
        // becomes an empty one. A null key or value, such as {"root": null}, makes copyOf throw
        // NullPointerException.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDefaultSnapshotSizePercent() {
        return defaultSnapshotSizePercent;
    }

    public String getSnapshotMountRoot() {
        return snapshotMountRoot;
    }

    public Map<String, VolumeConfig> getVolumeConfig() {
        return volumeConfig;
    }

    @Override
    public String toString() {
        return "LvmProviderConfigModelV0{" +
                "enabled=" + enabled +
                ", defaultSnapshotSizePercent=" + defaultSnapshotSizePercent +
                ", snapshotMountRoot='" + snapshotMountRoot + '\'' +
                ", volumeConfig=" + volumeConfig +
                '}';
    }

    public static class VolumeConfig {
        /**
         * Boxed, so an omitted snapshotSizePercent stays null and can be told apart from an
         * explicit number.
         */
        private final Integer snapshotSizePercent;

        @JsonCreator
        public VolumeConfig(
                @JsonProperty("snapshotSizePercent") Integer snapshotSizePercent) {
            this.snapshotSizePercent = snapshotSizePercent;
        }

        public Integer getSnapshotSizePercent() {
            return snapshotSizePercent;
        }

        @Override
        public String toString() {
            return "VolumeConfig{" +
                    "snapshotSizePercent=" + snapshotSizePercent +
                    '}';
        }
    }
}
