/*
 * Supplies LVM-based volume snapshots as a Spring service behind the generic snapshot provider
 * interface. Callers first ask whether the provider applies: enabled by profile, LVM tools
 * installed, and whether a given volume is an LVM volume. They must call configure before
 * newBuilder, which creates one snapshot set builder per backup. The remaining methods supply
 * configuration layers and convert between them: hardcoded defaults, profile settings, a legacy
 * JSON model and the current V0 stored model, with mappings from annotated config to transfer
 * objects and from transfer objects back to the stored model. Volume support checks share one LVM
 * volume listing that is cached for five seconds.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.dto.volsnaps.lvm.LvmProviderAnnotatedTransferModel;
import com.jalvelio.dto.volsnaps.lvm.LvmProviderTransferModel;
import com.jalvelio.scan.Volume;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.talrotro.model.ModelIO;
import com.talrotro.unix.mount.MountService;
import com.talrotro.volsnap.config.ConfigAnnotation;
import com.talrotro.volsnap.config.VolumeSnapshotIntegratedConfig;
import com.talrotro.volsnap.config.VolumeSnapshotOptionalConfig;
import com.talrotro.volsnap.config.conversion.StoredModelVersionConverter;
import com.talrotro.volsnap.spi.ProviderConfigAnnotater;
import com.talrotro.volsnap.spi.ProviderConfigIntegrator;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;
import com.talrotro.volsnaps.lvm.LvmUtils;
import com.talrotro.volsnaps.lvm.config.LvmProviderAnnotatedConfig;
import com.talrotro.volsnaps.lvm.config.LvmProviderConfig;
import com.talrotro.volsnaps.lvm.config.LvmProviderOptionalConfig;
import com.talrotro.volsnaps.lvm.config.ProfiledLvmSettings;
import com.talrotro.volsnaps.lvm.config.V0ConfigAdapter;
import com.talrotro.volsnaps.lvm.config.model.LegacyLvmConfigModel;
import com.talrotro.volsnaps.lvm.config.model.LvmProviderConfigModel;
import com.talrotro.volsnaps.lvm.config.model.LvmProviderConfigModelV0;
import com.talrotro.volsnaps.lvm.models.LvmVolume;
import com.talrotro.volsnaps.lvm.services.LvmFunctions;

import jakarta.annotation.Nonnull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * The bean is registered only when LinuxCondition matches, so other components cannot rely on this
 * provider being present.
 */
@Service
@Conditional(LinuxCondition.class)
public class LvmVolumeSnapshotProvider
        implements VolumeSnapshotProvider<LvmProviderConfig, LvmProviderOptionalConfig, LvmProviderAnnotatedConfig, LvmProviderIntegratedConfig, LvmProviderConfigModel, LvmProviderConfigModelV0, LvmProviderTransferModel, LvmProviderAnnotatedTransferModel> {

    private static final Logger log = LoggerFactory.getLogger(LvmVolumeSnapshotProvider.class);
    /**
     * Returned by getName, and used by the legacy adapter both as the default provider it reports
     * and to recognise requests for this provider's config.
     */
    private static final String LVM_PROVIDER_NAME = "lvm";
    /**
     * Name of the legacy model file read through modelIO in getLegacyStoredConfig.
     */
    private static final String LEGACY_LVM_MODEL_NAME = "LvmModel.json";
    private final LvmFunctions lvmFunctions;
    private final MountService mountService;
    private final StringResource strRes;
    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    private final LvmSnapshotCleanupService cleanupService;
    private final ProfileSettingsFactory profileSettingsFactory;
    private final ModelIO modelIO;
    /**
     * Calling get may throw RuntimeLvmException when listing volumes fails; callers catch it, as
     * isVolumeSupported does.
     */
    private final Supplier<Collection<LvmVolume>> lvmVolumes;
    /**
     * Stays null until configure runs; newBuilder refuses to work until both this and
     * providerConfig are set.
     */
    private VolumeSnapshotIntegratedConfig config;
    private LvmProviderIntegratedConfig providerConfig;

    @Autowired
    public LvmVolumeSnapshotProvider(LvmFunctions lvmFunctions, MountService mountService, StringResource strRes,
                                     FileService fileService, TreePathFactory treePathFactory,
                                     LvmSnapshotCleanupService cleanupService,
                                     ProfileSettingsFactory profileSettingsFactory, ModelIO modelIO) {
        // The LVM volume listing is cached briefly to avoid repeated queries
        lvmVolumes = Suppliers.memoizeWithExpiration(this::listLvmVolumes, 5, TimeUnit.SECONDS);
        // Creating lvmVolumes before lvmFunctions is assigned is harmless, because the method
        // reference runs only on the first get call, after construction has finished.
        this.lvmFunctions = lvmFunctions;
        this.mountService = mountService;
        this.strRes = strRes;
        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.cleanupService = cleanupService;
        this.profileSettingsFactory = profileSettingsFactory;
        this.modelIO = modelIO;
    }

    @Override public String getName() { return LVM_PROVIDER_NAME; }

    /**
     * Settings are read fresh on each call, and an absent profile value counts as disabled.
     */
    @Override public boolean isEnabledByProfile() {
        return new ProfiledLvmSettings(profileSettingsFactory).isLvmEnabled().orElse(false);
    }

    @Override public boolean isAvailable() {
        return lvmFunctions.isInstalled();
    }

    /**
     * Throws IllegalStateException unless configure was called with two non-null arguments. Only
     * providerConfig is passed to the builder, and each call returns a new builder.
     */
    @Override public LvmBackupSnapshotSetBuilder newBuilder(String backupDate) {
        Preconditions.checkState(config != null && providerConfig != null);
        return new LvmBackupSnapshotSetBuilder(providerConfig, backupDate, lvmFunctions, mountService, strRes,
                fileService, treePathFactory);
    }

    @Override public void cleanup() { cleanupService.cleanup(); }

    @Override
    public void configure(VolumeSnapshotIntegratedConfig config, LvmProviderIntegratedConfig providerConfig) {
        this.config = config;
        this.providerConfig = providerConfig;
    }

    /**
     * Returns true if any cached LVM volume matches the volume according to
     * LvmUtils.lvmMatchesVolume. An empty listing therefore yields false.
     */
    @Override public boolean isVolumeSupported(Volume volume) {
        try {
            return lvmVolumes.get().stream()
                    .anyMatch(lv -> LvmUtils.lvmMatchesVolume(strRes, lv, volume));
        }
        catch (RuntimeLvmException ex) {
            // Logs the unwrapped checked LvmException rather than the wrapper. The volume is then
            // treated as not LVM instead of failing the caller.
            log.warn("Unable to determine if volume {} is an LVM volume, assuming it is not", volume.getName(),
                    ex.getCause());
            return false;
        }
    }

    @Nonnull @Override public Class<LvmProviderConfig> getConfigClass() { return LvmProviderConfig.class; }

    @Nonnull @Override public Class<LvmProviderOptionalConfig> getOptionalConfigClass() {
        return LvmProviderOptionalConfig.class;
    }

    @Nonnull @Override public Class<LvmProviderAnnotatedConfig> getAnnotatedConfigClass() {
        return LvmProviderAnnotatedConfig.class;
    }

    @Nonnull @Override
    public Class<LvmProviderIntegratedConfig> getIntegratedConfigClass() { return LvmProviderIntegratedConfig.class; }

    @Nonnull @Override
    public Class<? extends LvmProviderTransferModel> getDtoClass() { return LvmProviderTransferModel.class; }

    @Nonnull @Override public Class<? extends LvmProviderAnnotatedTransferModel> getAnnotatedDtoClass() {
        return LvmProviderAnnotatedTransferModel.class;
    }

    @Nonnull @Override
    public ProviderConfigAnnotater<LvmProviderConfig,
            LvmProviderOptionalConfig,
            LvmProviderAnnotatedConfig> getConfigAnnotater
            () {
        return new LvmConfigAnnotater();
    }

    @Nonnull @Override public ProviderConfigIntegrator<LvmProviderAnnotatedConfig, LvmProviderIntegratedConfig>
    getConfigIntegrator() {
        return new LvmConfigIntegrator();
    }

    /**
     * Base layer: a 10 percent snapshot size, /tmp as the mount root, no per-volume entries, and
     * enabled.
     */
    @Nonnull @Override public LvmProviderConfig getDefaultConfig() { return new DefaultLvmProviderConfig(); }

    /**
     * Only the size percent and the enabled flag come from the profile. The other values stay
     * empty so that other layers supply them.
     */
    @Nonnull @Override public LvmProviderOptionalConfig getProfiledConfig() {
        ProfiledLvmSettings profiled = new ProfiledLvmSettings(profileSettingsFactory);
        return new ProfiledLvmProviderOptionalConfig(profiled);
    }

    /**
     * An empty result from readModel stays empty. A present legacy model is wrapped by
     * LegacyConfigAdapter.
     */
    @Nonnull @Override public Optional<VolumeSnapshotOptionalConfig> getLegacyStoredConfig() {
        return modelIO.readModel(LegacyLvmConfigModel.class, LEGACY_LVM_MODEL_NAME)
                .map(this::adaptLegacyConfigModel);
    }

    private VolumeSnapshotOptionalConfig adaptLegacyConfigModel(LegacyLvmConfigModel model) {
        return new LegacyConfigAdapter(model);
    }

    @Nonnull @Override public Class<LvmProviderConfigModel> getStoredModelClass() {
        return LvmProviderConfigModel.class;
    }

    @Nonnull @Override public Class<LvmProviderConfigModelV0> getCurrentStoredModelVersionClass() {
        return LvmProviderConfigModelV0.class;
    }

    /**
     * No converters are registered, because V0 is the only stored model version.
     */
    @Nonnull @Override public List<StoredModelVersionConverter<LvmProviderConfigModel>> getStoredModelConverters() {
        return Collections.emptyList();
    }

    @Nonnull @Override public LvmProviderOptionalConfig adaptStoredModelToConfig(
            @Nonnull LvmProviderConfigModelV0 model) {
        return new V0ConfigAdapter(model);
    }

    /**
     * Builds a per-volume map keyed by volume name; keys come from a key set, so toMap never sees
     * duplicates. An empty OptionalInt becomes null in the transfer model, so a volume with 20
     * percent maps to 20 and one without a value maps to null. The mount root and its annotation
     * are turned into strings.
     */
    @Nonnull @Override public LvmProviderAnnotatedTransferModel configToDto(LvmProviderAnnotatedConfig config) {
        final Map<String, LvmProviderAnnotatedTransferModel.VolumeAnnotatedTransferModel> volumeConfig = config
                .getAnnotatedVolumeConfig().keySet().stream()
                .collect(Collectors.toMap(Functions.identity(), volumeName -> {
                    final LvmProviderAnnotatedConfig.VolumeAnnotatedConfig vc =
                            config.getAnnotatedVolumeConfig().get(volumeName);
                    return new LvmProviderAnnotatedTransferModel.VolumeAnnotatedTransferModel(
                            vc.getSnapshotSizePercent().isPresent() ?
                                    vc.getSnapshotSizePercent().getAsInt() : null,
                            vc.getSnapshotSizePercentAnnotation().toDto());
                }));
        return new LvmProviderAnnotatedTransferModel(
                config.isEnabled(),
                config.getEnabledAnnotation().toDto(),
                config.getDefaultSnapshotSizePercent(),
                config.getDefaultSnapshotSizePercentAnnotation().toDto(),
                config.getSnapshotMountRoot().toString(),
                convertPathAnnotation(config.getSnapshotMountRootAnnotation()).toDto(),
                volumeConfig);
    }

    /**
     * Keeps the annotation source and maps each optional Path to its string form. Empty optionals
     * stay empty.
     */
    private ConfigAnnotation<String> convertPathAnnotation(ConfigAnnotation<Path> src) {
        return new ConfigAnnotation<>(src.getSource(), src.getDefaultValue().map(Path::toString),
                src.getStoredValue().map(Path::toString), src.getProfiledValue().map(Path::toString));
    }

    /**
     * Copies the transfer model into the stored V0 model. For each volume only the snapshot size
     * percent is kept, and the mount root is passed through unchanged.
     */
    @Nonnull @Override public LvmProviderConfigModelV0 dtoToStored(LvmProviderTransferModel dto) {
        final Map<String, LvmProviderConfigModelV0.VolumeConfig> volumeConfig = dto.getVolumeConfig().keySet().stream()
                .collect(Collectors.toMap(Functions.identity(), volumeName -> {
                    final LvmProviderTransferModel.VolumeTransferModel vc = dto.getVolumeConfig().get(volumeName);
                    return new LvmProviderConfigModelV0.VolumeConfig(vc.getSnapshotSizePercent());
                }));
        return new LvmProviderConfigModelV0(dto.isEnabled(), dto.getDefaultSnapshotSizePercent(),
                dto.getSnapshotMountRoot(), volumeConfig);
    }

    /**
     * Wraps the checked exception so it can pass through Supplier.get, which cannot declare
     * checked exceptions.
     */
    private Collection<LvmVolume> listLvmVolumes() {
        try {
            return lvmFunctions.getVolumes();
        }
        catch (LvmFunctions.LvmException ex) {
            throw new RuntimeLvmException(ex);
        }
    }

    // Unchecked wrapper so the checked LVM exception can pass through the memoizing supplier
    private static class RuntimeLvmException extends RuntimeException {
        RuntimeLvmException(LvmFunctions.LvmException cause) {
            super(cause);
        }
    }

    /**
     * Fixed defaults that supply a value for every setting, unlike the optional layers, which may
     * leave them empty.
     */
    private static class DefaultLvmProviderConfig implements LvmProviderConfig {

        @Override public int getDefaultSnapshotSizePercent() { return 10; }

        @Override public Path getSnapshotMountRoot() { return Paths.get("/tmp"); }

        @Override public Map<String, ? extends VolumeConfig> getVolumeConfig() { return Collections.emptyMap(); }

        @Override public boolean isEnabled() { return true; }
    }

    /**
     * Reflects the profile layer: the size percent and the enabled flag are delegated to the
     * profile settings, and every other setting is empty.
     */
    private static class ProfiledLvmProviderOptionalConfig implements LvmProviderOptionalConfig {

        private final ProfiledLvmSettings profiled;

        ProfiledLvmProviderOptionalConfig(ProfiledLvmSettings profiled) {
            this.profiled = profiled;
        }

        @Override public OptionalInt getDefaultSnapshotSizePercent() { return profiled.getLvmSnapshotSizePercent(); }

        @Override public Optional<Path> getSnapshotMountRoot() { return Optional.empty(); }

        @Override public Optional<Map<String, ? extends VolumeConfig>> getVolumeConfig() { return Optional.empty(); }

        @Override public Optional<? extends VolumeConfig> getVolumeConfig(String volume) { return Optional.empty(); }

        @Override public Optional<Boolean> isEnabled() { return profiled.isLvmEnabled(); }
    }

    /**
     * Adapts the old single-file LVM model to the general optional config. A disabled legacy model
     * yields empty values rather than false, which leaves those decisions to the other layers.
     */
    private static class LegacyConfigAdapter implements VolumeSnapshotOptionalConfig {
        private final LegacyLvmConfigModel model;

        LegacyConfigAdapter(LegacyLvmConfigModel model) { this.model = model; }

        @Override public Optional<Boolean> isEnabled() {
            return model.isEnabled() ? Optional.of(true) : Optional.empty();
        }

        @Override public Optional<String> getDefaultProvider() {
            // An enabled legacy model also makes LVM the default provider.
            return model.isEnabled() ? Optional.of(LVM_PROVIDER_NAME) : Optional.empty();
        }

        @Override public Map<String, ? extends OptionalVolumeConfig> getVolumeConfig() { return Collections.emptyMap(); }

        @Override public Optional<OptionalVolumeConfig> getVolumeConfig(String volumeName) {
            return Optional.empty();
        }

        /**
         * Returns the LVM settings held in the legacy model, but only when they are requested for
         * this provider.
         */
        @Override public <T extends ProviderOptionalConfig> Optional<T> getProviderConfig(String provider,
                 Class<T> providerConfigClass) {
            // Requests for any other provider name get an empty result.
            if (!LVM_PROVIDER_NAME.equals(provider)) return Optional.empty();
            // The requested class must be LvmProviderOptionalConfig or a supertype of it.
            // Otherwise IllegalArgumentException is thrown. This check is what makes the unchecked
            // cast in the return statement hold.
            if (!providerConfigClass.isAssignableFrom(LvmProviderOptionalConfig.class))
                throw new IllegalArgumentException("providerConfigClass");

            final LvmProviderOptionalConfig cfg = new LvmProviderOptionalConfig() {
                @Override public OptionalInt getDefaultSnapshotSizePercent() {
                    // Only values from 1 to 100 are accepted: 25 yields 25, while 0 or 150 yield
                    // empty so another layer decides.
                    return (model.getSizePercent() > 0 && model.getSizePercent() <= 100)
                            ? OptionalInt.of(model.getSizePercent())
                            : OptionalInt.empty();
                }

                @Override public Optional<Path> getSnapshotMountRoot() {
                    // A null or empty path string yields empty. Any other string is turned into a
                    // Path as given.
                    return (model.getMountPath() == null || model.getMountPath().isEmpty())
                            ? Optional.empty()
                            : Optional.of(Paths.get(model.getMountPath()));
                }

                @Override public Optional<Map<String, ? extends VolumeConfig>> getVolumeConfig() {
                    return Optional.empty();
                }

                @Override public Optional<? extends VolumeConfig> getVolumeConfig(String volume) {
                    return Optional.empty();
                }

                // Reports the provider as enabled without consulting the model's enabled flag.
                @Override public Optional<Boolean> isEnabled() { return Optional.of(true); }
            };
            return Optional.of((T)cfg);
        }
    }
}
