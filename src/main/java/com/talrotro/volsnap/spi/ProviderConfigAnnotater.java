/*
 * Produces an annotated provider configuration from optional profiled and stored settings plus
 * defaults.
 */
package com.talrotro.volsnap.spi;

import com.talrotro.volsnap.config.VolumeSnapshotConfig;

import java.util.Optional;

public interface ProviderConfigAnnotater<
        PROVIDER_CONFIG extends ProviderConfig,
        PROVIDER_OPTIONAL_CONFIG extends ProviderOptionalConfig, PROVIDER_ANNOTATED_CONFIG extends ProviderAnnotatedConfig> {
    /**
     * Either optional setting may be empty, while the default configuration is always a full
     * config that can fill the gaps.
     */
    PROVIDER_ANNOTATED_CONFIG annotateConfiguration(VolumeSnapshotConfig volumeSnapshotConfig,
                                                    Optional<PROVIDER_OPTIONAL_CONFIG> profiledConfig, Optional<PROVIDER_OPTIONAL_CONFIG> storedConfig, PROVIDER_CONFIG defaultConfig);
}
