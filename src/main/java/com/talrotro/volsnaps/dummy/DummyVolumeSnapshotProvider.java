/*
 * Registers a pretend volume snapshot provider named "dummy" with the Spring context where
 * NotWindowsCondition holds. It must be configured before use: configure stores the integrated
 * configs, and availability, volume support and newBuilder all read them. Every builder and
 * snapshot set it creates shares one registry, each started set writes a label per volume into it,
 * and cleanup drains and logs those labels. The remaining methods give the framework the config
 * classes, defaults, an empty profile and the V0 stored model, and convert between config, DTO and
 * stored model.
 */
package com.talrotro.volsnaps.dummy;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.volsnaps.dummy.DummyProviderAnnotatedTransferModel;
import com.jalvelio.dto.volsnaps.dummy.DummyProviderTransferModel;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.talrotro.volsnap.config.VolumeSnapshotIntegratedConfig;
import com.talrotro.volsnap.config.VolumeSnapshotOptionalConfig;
import com.talrotro.volsnap.config.conversion.StoredModelVersionConverter;
import com.talrotro.volsnap.spi.BackupSnapshotSetBuilder;
import com.talrotro.volsnap.spi.ProviderConfigAnnotater;
import com.talrotro.volsnap.spi.ProviderConfigIntegrator;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;
import com.talrotro.volsnaps.dummy.config.DummyProviderAnnotatedConfig;
import com.talrotro.volsnaps.dummy.config.DummyProviderConfig;
import com.talrotro.volsnaps.dummy.config.DummyProviderIntegratedConfig;
import com.talrotro.volsnaps.dummy.config.DummyProviderOptionalConfig;
import com.talrotro.volsnaps.dummy.config.V0ConfigAdapter;
import com.talrotro.volsnaps.dummy.config.model.DummyProviderConfigModel;
import com.talrotro.volsnaps.dummy.config.model.DummyProviderConfigModelV0;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(NotWindowsCondition.class)
public class DummyVolumeSnapshotProvider implements
        VolumeSnapshotProvider<
                DummyProviderConfig,
                DummyProviderOptionalConfig,
                DummyProviderAnnotatedConfig,
                DummyProviderIntegratedConfig,
                DummyProviderConfigModel,
                DummyProviderConfigModelV0,
                DummyProviderTransferModel,
                DummyProviderAnnotatedTransferModel> {
    private static final Logger log = LoggerFactory.getLogger(DummyVolumeSnapshotProvider.class);
    private final TreePathFactory treePathFactory;
    /**
     * One registry owned by this provider and passed to every builder, so cleanup sees the labels
     * of all snapshot sets started since the last cleanup.
     */
    private final DummySnapshotRegistry registry = new DummySnapshotRegistry();

    /**
     * Both stay null until configure runs; newBuilder refuses to proceed while either is null.
     */
    private DummyProviderIntegratedConfig providerConfig;
    private VolumeSnapshotIntegratedConfig config;

    @Autowired
    public DummyVolumeSnapshotProvider(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }


    @Override
    public void configure(VolumeSnapshotIntegratedConfig config, DummyProviderIntegratedConfig providerConfig) {
        // A later call replaces both configs, but builders made earlier keep the provider config
        // they were given.
        log.debug("Reconfigured with {}, {}", config, providerConfig);
        this.config = config;
        this.providerConfig = providerConfig;
    }

    @Override
    public boolean isEnabledByProfile() {
        return false;
    }

    @Override
    public String getName() {
        return "dummy";
    }

    /**
     * Reads the configured provider config, so configure must have run first. DefaultConfig below
     * reports false.
     */
    @Override
    public boolean isAvailable() {
        return providerConfig.isAvailable();
    }

    @Override
    public boolean isVolumeSupported(Volume volume) {
        // Matches the volume's name exactly against the configured set. The default set is empty
        // and the profile sets nothing, so no volume matches unless a stored value lists it.
        return providerConfig.getSupportedVolumes().contains(volume.getName());
    }

    @Override
    public BackupSnapshotSetBuilder newBuilder(String backupDate) {
        // Guava's checkState throws IllegalStateException if configure has not yet supplied both
        // configs.
        Preconditions.checkState(config != null && providerConfig != null);
        return new DummySnapshotBuilder(treePathFactory, registry, providerConfig, backupDate);
    }

    @Override
    public void cleanup() {
        // Labels from sets that were done or aborted are included too, since neither step removes
        // them. The registry is empty afterwards, so a second cleanup right away logs zero
        // snapshots.
        List<String> snaps = registry.clear();
        log.info("Cleaning up {} snapshots", snaps.size());
        snaps.forEach(s -> log.info("  Cleaning up {}", s));
    }


    @Override
    @Nonnull
    public Class<DummyProviderConfig> getConfigClass() {
        return DummyProviderConfig.class;
    }

    @Override
    @Nonnull
    public Class<DummyProviderOptionalConfig> getOptionalConfigClass() {
        return DummyProviderOptionalConfig.class;
    }

    @Override
    @Nonnull
    public Class<DummyProviderAnnotatedConfig> getAnnotatedConfigClass() {
        return DummyProviderAnnotatedConfig.class;
    }

    @Override
    @Nonnull
    public Class<DummyProviderIntegratedConfig> getIntegratedConfigClass() {
        return DummyProviderIntegratedConfig.class;
    }

    @Override
    @Nonnull
    public Class<? extends DummyProviderTransferModel> getDtoClass() {
        return DummyProviderTransferModel.class;
    }

    @Override
    @Nonnull
    public Class<? extends DummyProviderAnnotatedTransferModel> getAnnotatedDtoClass() {
        return DummyProviderAnnotatedTransferModel.class;
    }

    @Override
    @Nonnull
    public ProviderConfigAnnotater<DummyProviderConfig, DummyProviderOptionalConfig, DummyProviderAnnotatedConfig>
    getConfigAnnotater() {
        return new DummyConfigAnnotater();
    }

    @Override
    @Nonnull
    public ProviderConfigIntegrator<DummyProviderAnnotatedConfig, DummyProviderIntegratedConfig>
    getConfigIntegrator() {
        return new DummyConfigIntegrator();
    }

    @Override
    @Nonnull
    public DummyProviderConfig getDefaultConfig() {
        return new DefaultConfig();
    }

    @Override
    @Nonnull
    public DummyProviderOptionalConfig getProfiledConfig() {
        return new ProfiledConfig();
    }

    @Override
    @Nonnull
    public Optional<VolumeSnapshotOptionalConfig> getLegacyStoredConfig() {
        return Optional.empty();
    }

    @Override
    @Nonnull
    public Class<? extends DummyProviderConfigModel> getStoredModelClass() {
        return DummyProviderConfigModel.class;
    }

    @Override
    @Nonnull
    public Class<? extends DummyProviderConfigModel> getCurrentStoredModelVersionClass() {
        // V0 is both the current and the only stored model version, so no converters are listed
        // and adaptStoredModelToConfig takes a V0 model.
        return DummyProviderConfigModelV0.class;
    }


    @Override
    @Nonnull
    public List<StoredModelVersionConverter<DummyProviderConfigModel>> getStoredModelConverters() {
        return Collections.emptyList();
    }

    @Override
    @Nonnull
    public DummyProviderOptionalConfig adaptStoredModelToConfig(@Nonnull DummyProviderConfigModelV0 model) {
        // Wraps the stored V0 model so it can serve as an optional config layer of the same type
        // the annotater accepts for stored values.
        return new V0ConfigAdapter(model);
    }

    @Override
    @Nonnull
    public DummyProviderAnnotatedTransferModel configToDto(DummyProviderAnnotatedConfig config) {
        // Each resolved value is paired with its annotation's DTO form, in the order enabled,
        // available, supported volumes, redirect root, which the constructor's argument order must
        // match.
        return new DummyProviderAnnotatedTransferModel(
                config.isEnabled(),
                config.getEnabledAnnotation().toDto(),
                config.isAvailable(),
                config.getAvailableAnnotation().toDto(),
                config.getSupportedVolumes(),
                config.getSupportedVolumesAnnotation().toDto(),
                config.getRedirectRootPath(),
                config.getRedirectRootPathAnnotation().toDto());
    }

    @Override
    @Nonnull
    public DummyProviderConfigModelV0 dtoToStored(DummyProviderTransferModel dto) {
        // Only the four plain values are kept, in the same order as the DTO; no annotations reach
        // the stored model.
        return new DummyProviderConfigModelV0(
                dto.isEnabled(),
                dto.isAvailable(),
                dto.getSupportedVolumes(),
                dto.getRedirectRootPath()
        );
    }



    /**
     * Profile layer with every setting empty. Used as the profiled layer, it never overrides
     * stored or default values.
     */
    private static class ProfiledConfig implements DummyProviderOptionalConfig {

        @Override
        public Optional<Boolean> isAvailable() {
            return Optional.empty();
        }

        @Override
        public Optional<Set<String>> getSupportedVolumes() {
            return Optional.empty();
        }

        @Override
        public Optional<String> getRedirectRootPath() {
            return Optional.empty();
        }

        @Override
        public Optional<Boolean> isEnabled() {
            return Optional.empty();
        }
    }

    /**
     * Fallback values: not available, not enabled, no supported volumes, and snapshots redirected
     * under /tmp/dummysnaps.
     */
    private static class DefaultConfig implements DummyProviderConfig {

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Set<String> getSupportedVolumes() {
            return Collections.emptySet();
        }

        @Override
        public String getRedirectRootPath() {
            return "/tmp/dummysnaps";
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    }
}
