package com.talrotro.volsnap.config;

import com.talrotro.volsnap.spi.ProviderConfig;

import java.util.Map;
import java.util.Optional;

/**
 * Configuration wrapper interface hides where the configuration is come from, which may be from stored settings
 * or from the profile
 */
public interface VolumeSnapshotConfig {
    /**
     * Resolved view of one volume, in which enabled is always decided and the provider may be
     * absent.
     */
    interface VolumeConfig {
        /**
         * @return whether Volume Snapshot is enabled for this volume
         */
        boolean isEnabled();

        /**
         * @return the provider used by the volume, which may be the default provider
         */
        Optional<String> getProvider();
    }

    /**
     * @return whether Volume Snapshot is enabled
     */
    boolean isEnabled();

    /**
     * @return the default provider
     */
    Optional<String> getDefaultProvider();

    /**
     * @return the volume config
     */
    Map<String, ? extends VolumeConfig> getVolumeConfig();

    /**
     * Empty when the named volume has no entry. Callers should then fall back to the top-level
     * settings.
     */
    Optional<? extends VolumeConfig> getVolumeConfig(String volumeName);

    /**
     * @return the provider config
     */
    <PROVIDER_CONFIG extends ProviderConfig> PROVIDER_CONFIG getProviderConfig(String providerName,
                                                                               Class<PROVIDER_CONFIG> providerConfigClass);
}
