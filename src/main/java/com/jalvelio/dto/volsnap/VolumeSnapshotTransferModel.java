/*
 * Plain counterpart of the annotated model: the global enabled flag, the default provider, per-key
 * VolumeTransferModel settings and per-key provider settings as raw JSON objects. It has no source
 * annotations and no volume list. Jackson binds it through the annotated constructor, which
 * freezes both maps.
 */
package com.jalvelio.dto.volsnap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

public class VolumeSnapshotTransferModel {

    private final boolean enabled;
    private final String defaultProvider;

    private final Map<String, VolumeTransferModel> volumeConfig;
    private final Map<String, ObjectNode> providerConfig;


    /**
     * Per-volume settings arrive under the JSON key volumeProviders but are held and returned as
     * volumeConfig; a missing enabled key yields false under Jackson's defaults.
     */
    @JsonCreator
    public VolumeSnapshotTransferModel(
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("defaultProvider") String defaultProvider,
            @JsonProperty("volumeProviders") Map<String, VolumeTransferModel> volumeConfig,
            @JsonProperty("providerConfig") Map<String, ObjectNode> providerConfig
    ) {
        this.enabled = enabled;
        this.defaultProvider = defaultProvider;
        // Null maps become empty maps; otherwise the copies are immutable and reject null keys or
        // values with NullPointerException.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
        this.providerConfig = providerConfig != null ? ImmutableMap.copyOf(providerConfig) : Collections.emptyMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDefaultProvider() {
        return defaultProvider;
    }

    public Map<String, VolumeTransferModel> getVolumeConfig() {
        return volumeConfig;
    }

    public Map<String, ObjectNode> getProviderConfig() {
        return providerConfig;
    }

    @Override
    public String toString() {
        return "VolumeSnapshotTransferModel{" +
                "enabled=" + enabled +
                ", defaultProvider='" + defaultProvider + '\'' +
                ", volumeConfig=" + volumeConfig +
                ", providerConfig=" + providerConfig +
                '}';
    }

    /**
     * One volumeConfig entry holding just an enabled flag and a provider name; a missing enabled
     * key reads as false and a missing provider as null.
     */
    public static class VolumeTransferModel {

        private final boolean enabled;
        private final String provider;

        @JsonCreator
        public VolumeTransferModel(
                @JsonProperty("enabled") boolean enabled,
                @JsonProperty("provider") String provider
        ) {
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
            return "VolumeTransferModel{" +
                    "enabled=" + enabled +
                    ", provider='" + provider + '\'' +
                    '}';
        }
    }
}
