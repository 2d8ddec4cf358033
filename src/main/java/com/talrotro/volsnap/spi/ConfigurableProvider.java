package com.talrotro.volsnap.spi;

import com.talrotro.volsnap.config.VolumeSnapshotOptionalConfig;
import com.talrotro.volsnap.config.conversion.StoredModelVersionConverter;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

/**
 * Type parameters link each stage of a provider's config and stored model, so one provider's
 * classes cannot be mixed with another's.
 */
public interface ConfigurableProvider<
        CONFIG extends ProviderConfig,
        CONFIG_OPTIONAL extends ProviderOptionalConfig,
        CONFIG_ANNOTATED extends ProviderAnnotatedConfig,
        CONFIG_INTEGRATED extends ProviderIntegratedConfig,
        STORED_MODEL,
        STORED_MODEL_CURRENT extends STORED_MODEL,
        DTO,
        DTO_ANNOTATED> {
    /**
     * The class type of provider configuration for runtime.
     */
    @Nonnull
    Class<CONFIG> getConfigClass();

    /**
     * The class type of the provider configuration for any configuration
     * option, that can be set via profiles or detection.
     */
    @Nonnull
    Class<CONFIG_OPTIONAL> getOptionalConfigClass();

    /**
     * The class type of the provider configuration for
     * any configuration option, that can be set via profiles or detection,
     * but also annotated with the source of its value.
     */
    @Nonnull
    Class<CONFIG_ANNOTATED> getAnnotatedConfigClass();

    /**
     * Must equal the class the integrated config holds for this provider's name, because
     * configuration casts to it without a check.
     */
    @Nonnull
    Class<CONFIG_INTEGRATED> getIntegratedConfigClass();

    /**
     * The annotater for converting an optional config
     * into an annotated config by using default values.
     */
    @Nonnull
    ProviderConfigAnnotater<CONFIG, CONFIG_OPTIONAL, CONFIG_ANNOTATED> getConfigAnnotater();

    /**
     * Turns an annotated config into the integrated config that configure later receives.
     */
    @Nonnull
    ProviderConfigIntegrator<CONFIG_ANNOTATED, CONFIG_INTEGRATED> getConfigIntegrator();

    @Nonnull
    CONFIG getDefaultConfig();

    @Nonnull
    CONFIG_OPTIONAL getProfiledConfig();

    /**
     * Empty when no older stored configuration exists for this provider.
     */
    @Nonnull
    Optional<VolumeSnapshotOptionalConfig> getLegacyStoredConfig();

    /**
     * The stored model should be versioned.
     */
    @Nonnull
    Class<? extends STORED_MODEL> getStoredModelClass();

    /**
     * The current version of the stored model.
     */
    @Nonnull
    Class<? extends STORED_MODEL> getCurrentStoredModelVersionClass();

    @Nonnull
    Class<? extends DTO> getDtoClass();

    @Nonnull
    Class<? extends DTO_ANNOTATED> getAnnotatedDtoClass();

    /**
     * Applied to bring an older stored model up to the current version class.
     */
    @Nonnull
    List<StoredModelVersionConverter<STORED_MODEL>> getStoredModelConverters();

    /**
     * Converts a versioned stored model {@link #getCurrentStoredModelVersionClass()} to the optional configuration {@link #getOptionalConfigClass()}.
     */
    @Nonnull
    CONFIG_OPTIONAL adaptStoredModelToConfig(@Nonnull STORED_MODEL_CURRENT storedModel);

    /**
     * Keeps the value source annotations so they can be shown alongside each option.
     */
    @Nonnull
    DTO_ANNOTATED configToDto(CONFIG_ANNOTATED annotatedConfig);

    /**
     * Always produces the current stored model version, never an older one.
     */
    @Nonnull
    STORED_MODEL_CURRENT dtoToStored(DTO dto);

}
