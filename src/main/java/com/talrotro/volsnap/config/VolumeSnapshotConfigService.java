/*
 * Builds the volume snapshot configuration in layers and saves the user-editable part.
 * getAnnotatedConfig reads the stored layer, pairs it with fixed built-in defaults, and derives a
 * profiled layer from providers that are enabled by profile. The stored layer is the JSON model
 * converted to its V0 form; without a model it is the first legacy config offered by a provider in
 * name order, and without one of those it is an all-empty config. The annotater receives all three
 * layers, and getIntegratedConfig passes its result to the integrator. Nothing is cached, so every
 * call rereads the model, and per-volume profiled lookups relist the storage volumes. setConfig
 * writes the model file and then posts a change event on the event bus.
 */
package com.talrotro.volsnap.config;

import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.scan.Volume;
import com.jalvelio.settings.SettingStore;
import com.google.common.eventbus.EventBus;
import com.talrotro.model.ModelIO;
import com.talrotro.model.ModelMonitor;
import com.talrotro.volsnap.config.VolumeSnapshotConfig.VolumeConfig;
import com.talrotro.volsnap.config.conversion.StoredModelConverter;
import com.talrotro.volsnap.config.conversion.VolumeSnapshotStoredModelConverter;
import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModel;
import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModelV0;
import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.spi.ProviderConfig;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VolumeSnapshotConfigService {

    private static final Logger log = LoggerFactory.getLogger(VolumeSnapshotConfigService.class);

    /**
     * File name shared by reading, writing and change monitoring, so all three refer to the same
     * stored model.
     */
    private static final String MODEL_NAME = "VolumeSnapshotModel.json";

    private final ModelIO modelIO;
    private final ProviderConfigService providerConfigService;
    private final VolumeSnapshotProviderRegistry registry;
    private final VolumeSnapshotConfigAnnotater configAnnotater;
    private final VolumeSnapshotConfigIntegrator configIntegrator;
    private final StorageSystemService storageSystemService;
    private final SettingStore settingStore;
    private final EventBus eventBus;

    /**
     * The model monitor is used only here, to register a change-event factory for the model file;
     * it is not kept as a field.
     */
    @Autowired
    public VolumeSnapshotConfigService(ModelIO modelIO, ModelMonitor modelMonitor, ProviderConfigService providerConfigService, VolumeSnapshotProviderRegistry registry, VolumeSnapshotConfigAnnotater configAnnotater, VolumeSnapshotConfigIntegrator configIntegrator, StorageSystemService storageSystemService, SettingStore settingStore, EventBus eventBus) {
        this.modelIO = modelIO;
        this.providerConfigService = providerConfigService;
        this.registry = registry;
        this.configAnnotater = configAnnotater;
        this.configIntegrator = configIntegrator;
        this.storageSystemService = storageSystemService;
        this.settingStore = settingStore;
        this.eventBus = eventBus;

        modelMonitor.registerModelMonitor(MODEL_NAME, ModelChangedEvent::new);
    }

    /**
     * The event is posted only after a successful write; if writeModel throws IOException, no
     * event is posted.
     */
    public void setConfig(VolumeSnapshotConfigModelV0 config) throws IOException {
        modelIO.writeModel(config, MODEL_NAME);
        eventBus.post(new ModelChangedEvent(MODEL_NAME));
    }

    //==========================================================================================================
    //== Integrated config
    //==========================================================================================================

    public VolumeSnapshotIntegratedConfig getIntegratedConfig() {
        // The annotated config is rebuilt on every call, so a model written by setConfig is picked
        // up on the next call with no cache to reset.
        return configIntegrator.integrateConfiguration(getAnnotatedConfig());
    }

    //==========================================================================================================
    //== Annotated config
    //==========================================================================================================

    public VolumeSnapshotAnnotatedConfig getAnnotatedConfig() {
        // The stored and default layers are built first because the profiled layer wraps both and
        // consults them for each volume.
        VolumeSnapshotOptionalConfig stored = getStoredConfig();
        VolumeSnapshotConfig defaults = getDefaultConfig();
        VolumeSnapshotOptionalConfig profiled = getProfiledConfig(stored, defaults);
        return configAnnotater.annotateConfiguration(profiled, stored, defaults);
    }

    //==========================================================================================================
    //== Profiled config
    //==========================================================================================================

    private VolumeSnapshotOptionalConfig getProfiledConfig(VolumeSnapshotOptionalConfig stored, VolumeSnapshotConfig defaults) {
        return new ProfiledVolumeSnapshotOptionalConfig(stored, defaults);
    }

    /**
     * This is an inner (non-static) class because it reads the outer registry, storage system
     * service and setting store. Its answers are computed on each call, not at construction.
     */
    private class ProfiledVolumeSnapshotOptionalConfig implements VolumeSnapshotOptionalConfig {

        private final VolumeSnapshotOptionalConfig stored;
        private final VolumeSnapshotConfig defaults;

        public ProfiledVolumeSnapshotOptionalConfig(VolumeSnapshotOptionalConfig stored, VolumeSnapshotConfig defaults) {
            this.stored = stored;
            this.defaults = defaults;
        }

        @Override
        public Optional<Boolean> isEnabled() {
            // Returns true when at least one registered provider is enabled by profile, and empty
            // otherwise; it never returns false.
            if (registry.stream().anyMatch(VolumeSnapshotProvider::isEnabledByProfile)) {
                return Optional.of(true);
            }
            return Optional.empty();
        }

        @Override
        public Optional<String> getDefaultProvider() {
            // Uses the first profile-enabled provider in name order. With providers "beta" and
            // "alpha" both enabled by profile, the result is "alpha".
            return getProfiledProvider()
                    .map(VolumeSnapshotProvider::getName);
        }

        private Optional<VolumeSnapshotProvider> getProfiledProvider() {
            return getOrderedRegistryStream()
                    .filter(VolumeSnapshotProvider::isEnabledByProfile)
                    .findFirst();
        }

        @Override
        public Map<String, ? extends OptionalVolumeConfig> getVolumeConfig() {
            // Only volumes supported by the profiled provider whose stored or default entry
            // conflicts with it get an entry. Compatible or missing entries are left out, and with
            // no profile-enabled provider the map is empty.
            Map<String, OptionalVolumeConfig> m = new HashMap<>();
            Optional<VolumeSnapshotProvider> profiledProvider = getProfiledProvider();
            if (profiledProvider.isPresent()) {
                String providerName = profiledProvider.get().getName();
                // Volumes are listed live from the storage system on every call.
                List<Volume> volumes = storageSystemService.getStorageSystem(settingStore).listVolumes();
                for (Volume vol : volumes) {
                    boolean supported = profiledProvider.get().isVolumeSupported(vol);
                    if (supported) {
                        Optional<OptionalVolumeConfig> storedConfig = stored.getVolumeConfig(vol.getName());
                        if (storedConfig.isPresent()) {
                            OptionalVolumeConfig sc = storedConfig.get();
                            // A stored entry is compatible when it is not explicitly disabled and
                            // names either no provider or the profiled one; an absent enabled flag
                            // counts as enabled. For example, with profiled provider "P", a stored
                            // entry {enabled=false} or {provider="Q"} is replaced by
                            // {enabled=true, provider="P"}, while {} gets no entry.
                            if (sc.isEnabled().orElse(true) && providerName.equals(sc.getProvider().orElse(providerName))) {
                                //The stored configuration is compatible with the Profiled configuration
                            } else {
                                m.put(vol.getName(), createOptionalVolumeConfig(true, providerName));
                            }
                        }
                        // The default layer is checked independently. When both layers conflict,
                        // the second put writes an equal value, so the entry does not change.
                        Optional<? extends VolumeConfig> defaultConfig = defaults.getVolumeConfig(vol.getName());
                        if (defaultConfig.isPresent()) {
                            VolumeConfig dc = defaultConfig.get();
                            // Unlike the stored layer, the default entry's enabled flag is a plain
                            // boolean, so only an explicit true counts as compatible.
                            if (dc.isEnabled() && providerName.equals(dc.getProvider().orElse(providerName))) {
                                //The default configuration is compatible with the Profiled configuration,
                                //so do nothing for same volume defaultConfig
                            } else {
                                m.put(vol.getName(), createOptionalVolumeConfig(true, providerName));
                            }
                        }
                    }
                }
            }
            return m;
        }

        /**
         * Builds a fixed per-volume entry in which both values are always present.
         */
        private OptionalVolumeConfig createOptionalVolumeConfig(boolean enabled, String providerName) {
            return new OptionalVolumeConfig() {
                @Override
                public Optional<Boolean> isEnabled() {
                    return Optional.of(enabled);
                }

                @Override
                public Optional<String> getProvider() {
                    return Optional.of(providerName);
                }
            };
        }

        @Override
        public Optional<OptionalVolumeConfig> getVolumeConfig(String volumeName) {
            // Follows the map version for a single volume but returns at the first conflict, so
            // the stored layer is checked before the default layer.
            Optional<VolumeSnapshotProvider> profiledProvider = getProfiledProvider();
            if (profiledProvider.isPresent()) {
                String providerName = profiledProvider.get().getName();
                List<Volume> volumes = storageSystemService.getStorageSystem(settingStore).listVolumes();
                Optional<Volume> vol = volumes.stream()
                        .filter(v -> volumeName.equals(v.getName()))
                        .findFirst();
                // A name that matches no listed volume, or a volume the profiled provider does not
                // support, yields empty even if a stored entry exists for it.
                if (vol.isPresent()) {
                    boolean supported = profiledProvider.get().isVolumeSupported(vol.get());
                    if (supported) {
                        Optional<OptionalVolumeConfig> storedConfig = stored.getVolumeConfig(vol.get().getName());
                        if (storedConfig.isPresent()) {
                            OptionalVolumeConfig sc = storedConfig.get();
                            if (sc.isEnabled().orElse(true) && providerName.equals(sc.getProvider().orElse(providerName))) {
                                //The stored configuration is compatible with the Profiled configuration
                            } else {
                                return Optional.of(createOptionalVolumeConfig(true, providerName));
                            }
                        }
                        Optional<? extends VolumeConfig> defaultConfig = defaults.getVolumeConfig(vol.get().getName());
                        if (defaultConfig.isPresent()) {
                            VolumeConfig dc = defaultConfig.get();
                            if (dc.isEnabled() && providerName.equals(dc.getProvider().orElse(providerName))) {
                                //The default configuration is compatible with the Profiled configuration,
                                //so do nothing for same volume defaultConfig
                            } else {
                                return Optional.of(createOptionalVolumeConfig(true, providerName));
                            }
                        }
                    }
                }
            }
            return Optional.empty();
        }

        @Override
        public <OPTIONAL_CONFIG extends ProviderOptionalConfig> Optional<OPTIONAL_CONFIG> getProviderConfig(String providerName, Class<OPTIONAL_CONFIG> providerOptionalConfigClass) {
            // An unknown provider name is rejected with IllegalArgumentException rather than an
            // empty result.
            VolumeSnapshotProvider provider = registry.getProvider(providerName)
                    .orElseThrow(() -> new IllegalArgumentException(String.format("providerName '%s'", providerName)));
            // The requested type must be the provider's optional config class or one of its
            // supertypes, which is what makes the unchecked cast below hold.
            if (!providerOptionalConfigClass.isAssignableFrom(provider.getOptionalConfigClass())) {
                throw new IllegalArgumentException(String.format("providerOptionalConfigClass %s not assignable from %s", provider.getOptionalConfigClass().getName(), providerOptionalConfigClass.getName()));
            }
            OPTIONAL_CONFIG profiled = (OPTIONAL_CONFIG) provider.getProfiledConfig();
            // Optional.of throws NullPointerException if the provider returns a null profiled
            // config, so a known provider never yields empty here.
            return Optional.of(profiled);
        }
    }

    //==========================================================================================================
    //== Stored config
    //==========================================================================================================

    private VolumeSnapshotOptionalConfig getStoredConfig() {
        // Without a model file the legacy lookup below is used. A present model is converted to
        // VolumeSnapshotConfigModelV0 and wrapped together with the provider config service and
        // registry.
        Optional<VolumeSnapshotConfigModel> loadedModel = modelIO.readModel(VolumeSnapshotConfigModel.class, MODEL_NAME);
        if (loadedModel.isPresent()) {
            VolumeSnapshotConfigModel model = loadedModel.get();
            log.debug("Loaded model {}", model);
            // A new converter is created on every read.
            StoredModelConverter<VolumeSnapshotConfigModel> converter = new VolumeSnapshotStoredModelConverter();
            VolumeSnapshotConfigModelV0 modelV0 = converter.convert(model, VolumeSnapshotConfigModelV0.class);
            return new V0ConfigAdapter(modelV0, providerConfigService, registry);
        } else {
            return getStoredLegacyConfig();
        }
    }

    private VolumeSnapshotOptionalConfig getStoredLegacyConfig() {
        // Takes the first provider in name order that offers a legacy stored config, and returns
        // an all-empty config if none does. With providers "alpha" and "beta" both offering one,
        // "alpha" wins.
        return getOrderedRegistryStream()
                .map(VolumeSnapshotConfigService::getLegacyConfigFromProvider)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElseGet(this::getEmptyStoredConfig);
    }

    /**
     * Static helper for the method reference above; the wildcard parameters accept a provider with
     * any type arguments.
     */
    private static Optional<VolumeSnapshotOptionalConfig> getLegacyConfigFromProvider(VolumeSnapshotProvider<?, ?, ?, ?, ?, ?, ?, ?> volumeSnapshotProvider) {
        return volumeSnapshotProvider.getLegacyStoredConfig();
    }

    private Stream<VolumeSnapshotProvider> getOrderedRegistryStream() {
        // Sorting by name makes the choice of profiled and legacy provider independent of the
        // registry's iteration order.
        return registry.stream().sorted(Comparator.comparing(VolumeSnapshotProvider::getName));
    }

    private VolumeSnapshotOptionalConfig getEmptyStoredConfig() {
        return new EmptyVolumeSnapshotOptionalConfig();
    }

    /**
     * This is a static nested class because it uses no outer state. Every value is absent, and the
     * volume map is empty and immutable.
     */
    private static class EmptyVolumeSnapshotOptionalConfig implements VolumeSnapshotOptionalConfig {

        @Override
        public Optional<Boolean> isEnabled() {
            return Optional.empty();
        }

        @Override
        public Optional<String> getDefaultProvider() {
            return Optional.empty();
        }

        @Override
        public Map<String, ? extends OptionalVolumeConfig> getVolumeConfig() {
            return Collections.emptyMap();
        }

        @Override
        public Optional<OptionalVolumeConfig> getVolumeConfig(String volumeName) {
            return Optional.empty();
        }

        @Override
        public <T extends ProviderOptionalConfig> Optional<T> getProviderConfig(String provider, Class<T> providerConfigClass) {
            return Optional.empty();
        }
    }

    //==========================================================================================================
    //== Default config
    //==========================================================================================================

    private VolumeSnapshotConfig getDefaultConfig() {
        return new DefaultVolumeSnapshotConfig();
    }

    /**
     * The built-in default layer is disabled, has no default provider and has no per-volume
     * entries; only provider settings come from the providers themselves. It is non-static because
     * getProviderConfig uses the registry.
     */
    private class DefaultVolumeSnapshotConfig implements VolumeSnapshotConfig {

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Optional<String> getDefaultProvider() {
            return Optional.empty();
        }

        @Override
        public Map<String, ? extends VolumeConfig> getVolumeConfig() {
            return Collections.emptyMap();
        }

        @Override
        public Optional<? extends VolumeConfig> getVolumeConfig(String volumeName) {
            return Optional.empty();
        }

        @Override
        public <PROVIDER_CONFIG extends ProviderConfig> PROVIDER_CONFIG getProviderConfig(String providerName, Class<PROVIDER_CONFIG> providerConfigClass) {
            // Uses the same lookup and type checks as the profiled layer, but returns the
            // provider's default config directly rather than wrapped in Optional.
            VolumeSnapshotProvider provider = registry.getProvider(providerName)
                    .orElseThrow(() -> new IllegalArgumentException(String.format("providerName '%s'", providerName)));
            if (!providerConfigClass.isAssignableFrom(provider.getConfigClass())) {
                throw new IllegalArgumentException(String.format("providerConfigClass %s not assignable from %s", provider.getConfigClass().getName(), providerConfigClass.getName()));
            }
            return (PROVIDER_CONFIG) provider.getDefaultConfig();
        }
    }

}
