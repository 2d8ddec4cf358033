/*
 * Read model of volume snapshot settings that pairs each effective value with a
 * ConfigAnnotationDto telling where it came from. The top level holds the global enabled flag and
 * default provider, a list of VolumeSupport entries, per-key VolumeAnnotatedTransferModel settings
 * and per-key provider settings kept as raw JSON trees. Jackson binds all of it through the
 * annotated constructors, and the two maps are frozen into immutable copies on construction.
 */
package com.jalvelio.dto.volsnap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VolumeSnapshotAnnotatedTransferModel {

    /**
     * Stored as passed with no null check, so this is null when the key is absent from the JSON.
     */
    private final List<VolumeSupport> availableVolumes;
    /**
     * Primitive, so a missing or null enabled key reaches the constructor as false under Jackson's
     * default settings.
     */
    private final boolean enabled;
    private final ConfigAnnotationDto<Boolean> enabledAnnotation;

    private final String defaultProvider;
    private final ConfigAnnotationDto<String> defaultProviderAnnotation;

    private final Map<String, VolumeAnnotatedTransferModel> volumeConfig;
    /**
     * Each value is an untyped JSON object, so provider-specific settings pass through without a
     * Java class per provider.
     */
    private final Map<String, ObjectNode> providerConfig;

    @JsonCreator
    public VolumeSnapshotAnnotatedTransferModel(
            @JsonProperty("availableVolumes") List<VolumeSupport> availableVolumes,
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("enabledAnnotation") ConfigAnnotationDto<Boolean> enabledAnnotation,
            @JsonProperty("defaultProvider") String defaultProvider,
            @JsonProperty("defaultProviderAnnotation") ConfigAnnotationDto<String> defaultProviderAnnotation,
            @JsonProperty("volumeConfig") Map<String, VolumeAnnotatedTransferModel> volumeConfig,
            @JsonProperty("providerConfig") Map<String, ObjectNode> providerConfig
    ) {
        this.availableVolumes = availableVolumes;
        this.enabled = enabled;
        this.enabledAnnotation = enabledAnnotation;
        this.defaultProvider = defaultProvider;
        this.defaultProviderAnnotation = defaultProviderAnnotation;
        // A null map becomes an empty one; otherwise ImmutableMap.copyOf takes a snapshot that
        // rejects later edits and throws NullPointerException on any null key or value, such as a
        // JSON entry whose value is null.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
        this.providerConfig = providerConfig != null ? ImmutableMap.copyOf(providerConfig) : Collections.emptyMap();
    }

    public List<VolumeSupport> getAvailableVolumes() {
        return availableVolumes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
        return enabledAnnotation;
    }

    public String getDefaultProvider() {
        return defaultProvider;
    }

    public ConfigAnnotationDto<String> getDefaultProviderAnnotation() {
        return defaultProviderAnnotation;
    }

    public Map<String, VolumeAnnotatedTransferModel> getVolumeConfig() {
        return volumeConfig;
    }

    public Map<String, ObjectNode> getProviderConfig() {
        return providerConfig;
    }


    /**
     * One entry of availableVolumes, holding a name, a list of mount points and a set of provider
     * names, all stored as passed and possibly null.
     */
    public static class VolumeSupport {

        private final String volumeName;
        private final List<String> mountPoints;
        private final Set<String> supportedProviders;

        /**
         * The mount point list is read from the JSON key mountPoint, not mountPoints.
         */
        @JsonCreator
        public VolumeSupport(
                @JsonProperty("volumeName") String volumeName,
                @JsonProperty("mountPoint") List<String> mountPoints,
                @JsonProperty("supportedProviders") Set<String> supportedProviders
        ) {
            this.volumeName = volumeName;
            this.mountPoints = mountPoints;
            this.supportedProviders = supportedProviders;
        }

        public String getVolumeName() {
            return volumeName;
        }

        public List<String> getMountPoints() {
            return mountPoints;
        }

        public Set<String> getSupportedProviders() {
            return supportedProviders;
        }

    }

    /**
     * Settings for one volumeConfig entry: an enabled flag and a provider, each with an annotation
     * giving its source. Unlike the top level, it carries no default provider and no provider
     * config.
     */
    public static class VolumeAnnotatedTransferModel {

        private final boolean enabled;
        private final ConfigAnnotationDto<Boolean> enabledAnnotation;

        private final String provider;
        private final ConfigAnnotationDto<String> providerAnnotation;

        @JsonCreator
        public VolumeAnnotatedTransferModel(
                @JsonProperty("enabled") boolean enabled,
                @JsonProperty("enabledAnnotation") ConfigAnnotationDto<Boolean> enabledAnnotation,
                @JsonProperty("provider") String provider,
                @JsonProperty("providerAnnotation") ConfigAnnotationDto<String> providerAnnotation
        ) {
            this.enabled = enabled;
            this.enabledAnnotation = enabledAnnotation;
            this.provider = provider;
            this.providerAnnotation = providerAnnotation;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
            return enabledAnnotation;
        }

        public String getProvider() {
            return provider;
        }

        public ConfigAnnotationDto<String> getProviderAnnotation() {
            return providerAnnotation;
        }

        @Override
        public String toString() {
            return "VolumeAnnotatedTransferModel{" +
                    "enabled=" + enabled +
                    ", enabledAnnotation=" + enabledAnnotation +
                    ", provider='" + provider + '\'' +
                    ", providerAnnotation=" + providerAnnotation +
                    '}';
        }
    }


}
