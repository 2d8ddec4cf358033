/*
 * Turns an annotated provider configuration into the integrated form, which is the type providers
 * receive in configure.
 */
package com.talrotro.volsnap.spi;

import com.talrotro.volsnap.config.VolumeSnapshotConfig;

public interface ProviderConfigIntegrator<PROVIDER_ANNOTATED_CONFIG extends ProviderAnnotatedConfig,
        PROVIDER_INTEGRATED_CONFIG extends ProviderIntegratedConfig> {
    PROVIDER_INTEGRATED_CONFIG integrateConfiguration(VolumeSnapshotConfig volumeSnapshotConfig, PROVIDER_ANNOTATED_CONFIG annotatedConfig);
}
