package com.talrotro.volsnap.config;

import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;

import java.util.Map;
import java.util.Optional;

/**
 * Config interface in which all values have annotations so it's clear where they have come from
 *
 */
public interface VolumeSnapshotAnnotatedConfig extends VolumeSnapshotConfig {
    /**
     * Per-volume config in which each value also says whether it came from the defaults, the
     * stored settings or a profile.
     */
    interface AnnotatedVolumeConfig extends VolumeSnapshotConfig.VolumeConfig {
        /**
         * @return whether the volume is enabled, and whether is is set by the stored configuration or the profile
         */
        ConfigAnnotation<Boolean> getEnabledAnnotation();

        /**
         * @return the provider used by the volume, and whether it is set by the stored configuration or the profile
         */
        ConfigAnnotation<String> getProviderAnnotation();
    }

    /**
     * @return whether Volume Snapshot is enabled, and whether is is set by the stored configuration or the profile
     */
    ConfigAnnotation<Boolean> getEnabledAnnotation();

    /**
     * @return the Default Provider, and whether it is set by the stored configuration or the profile
     */
    ConfigAnnotation<String> getDefaultProviderAnnotation();

    /**
     * @return a map of the per-volume config, with the Provider annotations
     */
    Map<String, AnnotatedVolumeConfig> getVolumeConfig();

    /**
     * Empty when the volume has no config of its own.
     */
    Optional<AnnotatedVolumeConfig> getVolumeConfig(String volumeName);

    /**
     * @return the provider specific config, with the JSON values annotated
     */
    <ANNOTATED_CONFIG extends ProviderAnnotatedConfig> ANNOTATED_CONFIG getAnnotatedProviderConfig(
            String providerName,
            Class<ANNOTATED_CONFIG> annotatedProviderConfigClass);
}
