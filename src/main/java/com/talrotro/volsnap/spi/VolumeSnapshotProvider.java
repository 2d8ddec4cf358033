package com.talrotro.volsnap.spi;

import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.config.VolumeSnapshotIntegratedConfig;

public interface VolumeSnapshotProvider<
        CONFIG extends ProviderConfig,
        CONFIG_OPTIONAL extends ProviderOptionalConfig,
        CONFIG_ANNOTATED extends ProviderAnnotatedConfig,
        CONFIG_INTEGRATED extends ProviderIntegratedConfig,
        STORED_MODEL,
        STORED_MODEL_CURRENT extends STORED_MODEL,
        DTO,
        DTO_ANNOTATED>
        extends ConfigurableProvider<CONFIG, CONFIG_OPTIONAL, CONFIG_ANNOTATED, CONFIG_INTEGRATED, STORED_MODEL, STORED_MODEL_CURRENT, DTO, DTO_ANNOTATED> {
    /**
     * Used as the registry key and to look up this provider's integrated config, so it must be
     * unique across providers.
     */
    String getName();

    /**
     * Configures the provider with the integrated configuration values.
     * Called when the provider is set up and again whenever the configuration model changes.
     */
    void configure(VolumeSnapshotIntegratedConfig volumeSnapshotConfig, CONFIG_INTEGRATED providerConfig);

    boolean isEnabledByProfile();

    /**
     * Cleanup runs only for providers that return true here.
     */
    boolean isAvailable();

    boolean isVolumeSupported(Volume volume);

    BackupSnapshotSetBuilder newBuilder(String purposeExtra);

    /**
     * Called only when isAvailable is true; removes snapshots left behind by earlier runs.
     */
    void cleanup();
}
