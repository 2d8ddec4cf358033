/*
 * Getter-only view of resolved snapshot settings: a global switch, a per-volume entry with
 * enablement and an optional provider, and provider settings fetched by name and requested type.
 */
package com.talrotro.volsnap.config;

import com.talrotro.volsnap.spi.ProviderIntegratedConfig;

import java.util.Optional;

public interface VolumeSnapshotIntegratedConfig {

    boolean isEnabled();

    VolumeConfig getVolumeConfig(String volumeName);

    interface VolumeConfig {

        boolean isEnabled();

        Optional<String> getProvider();
    }

    <PROVIDER_INTEGRATED_CONFIG extends ProviderIntegratedConfig> PROVIDER_INTEGRATED_CONFIG getProviderConfig(String providerName, Class<PROVIDER_INTEGRATED_CONFIG> providerIntegratedConfigClass);
}
