/*
 * Version 0 of the stored volume snapshot configuration, built by Jackson from JSON. It holds a
 * global enabled flag, a default provider name, per-volume settings and raw per-provider JSON.
 * Every field is final, and the maps are immutable copies.
 */
package com.talrotro.volsnap.config.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

public class VolumeSnapshotConfigModelV0 extends VolumeSnapshotConfigModel {
    private final boolean enabled;

    private final String defaultProvider;

    private final Map<String, VolumeConfigModel> volumeConfig;

    /**
     * Kept as raw ObjectNode trees per provider name; this class does not interpret their
     * contents.
     */
    private final Map<String, ObjectNode> providerConfig;

    @JsonCreator
    public VolumeSnapshotConfigModelV0(@JsonProperty("enabled") boolean enabled,
                                       @JsonProperty("defaultProvider") String defaultProvider,
                                       @JsonProperty("volumeProviders") Map<String, VolumeConfigModel> volumeConfig,
                                       @JsonProperty("providerConfig") Map<String, ObjectNode> providerConfig) {
        this.enabled = enabled;
        this.defaultProvider = defaultProvider;
        // Absent maps become empty rather than null, and given maps are copied into immutable
        // ones, so the getters never return null or a modifiable map. ImmutableMap.copyOf throws
        // on null keys or values.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
        this.providerConfig = providerConfig != null ? ImmutableMap.copyOf(providerConfig) : Collections.emptyMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDefaultProvider() {
        return defaultProvider;
    }

    public Map<String, VolumeConfigModel> getVolumeConfig() {
        return volumeConfig;
    }

    public Map<String, ObjectNode> getProviderConfig() {
        return providerConfig;
    }


    @Override
    public String toString() {
        return "VolumeSnapshotConfigModelV0{" + "enabled=" + enabled + ", defaultProvider='" + defaultProvider + '\'' + ", volumeConfig=" + volumeConfig + ", providerConfig=" + providerConfig + '}';
    }

    /**
     * Settings for one named volume: whether it may be snapshotted and which provider to use.
     * provider stays null when the JSON omits it.
     */
    public static class VolumeConfigModel {
        private final boolean enabled;
        private final String provider;

        @JsonCreator
        public VolumeConfigModel(@JsonProperty("enabled") boolean enabled, @JsonProperty("provider") String provider) {
            this.enabled = enabled;
            this.provider = provider;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getProvider() {
            return provider;
        }

        @Override
        public String toString() {
            return "VolumeConfigModel{" + "enabled=" + enabled + ", provider='" + provider + '\'' + '}';
        }
    }
}
