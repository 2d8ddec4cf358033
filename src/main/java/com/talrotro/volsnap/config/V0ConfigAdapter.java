/*
 * Presents a VolumeSnapshotConfigModelV0 through the VolumeSnapshotOptionalConfig interface,
 * turning null or empty model fields into empty Optionals. Volume entries are wrapped in new
 * VolumeOptionalConfigAdapter objects on every call, so returned maps are fresh HashMaps rather
 * than views of the model. Provider sections stay as raw JSON ObjectNodes and are deserialised on
 * each request through ProviderConfigService, after the provider is looked up in the registry.
 * Deserialisation failures are logged and reported as empty, while unknown providers or mismatched
 * config classes raise IllegalArgumentException.
 */
package com.talrotro.volsnap.config;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModelV0;
import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for v0 model
 *
 */
class V0ConfigAdapter implements VolumeSnapshotOptionalConfig {
    private static final Logger log = LoggerFactory.getLogger(V0ConfigAdapter.class);
    private final VolumeSnapshotConfigModelV0 model;
    /**
     * The registry is used both to validate provider names and to enumerate every provider in
     * toString.
     */
    private final ProviderConfigService providerConfigService;
    private final VolumeSnapshotProviderRegistry registry;

    V0ConfigAdapter(VolumeSnapshotConfigModelV0 model,
                    ProviderConfigService providerConfigService,
                    VolumeSnapshotProviderRegistry registry) {
        this.model = model;
        this.providerConfigService = providerConfigService;
        this.registry = registry;
    }

    @Override
    public Optional<Boolean> isEnabled() {
        // Always wraps the model's flag, so this adapter never reports the top-level enabled
        // setting as unset.
        return Optional.of(model.isEnabled());
    }

    @Override
    public Optional<String> getDefaultProvider() {
        // A null and an empty string are treated alike, so a blank default provider reads as
        // unset.
        if (model.getDefaultProvider() == null || model.getDefaultProvider().isEmpty())
            return Optional.empty();
        return Optional.of(model.getDefaultProvider());
    }

    @Override
    public Map<String, ? extends OptionalVolumeConfig> getVolumeConfig() {
        // The model's map may be null; a model with no volume section then yields an empty map
        // rather than null.
        Map<String, VolumeSnapshotConfigModelV0.VolumeConfigModel> volumeConfigs = model.getVolumeConfig();
        Map<String, OptionalVolumeConfig> m = new HashMap<>();
        if (volumeConfigs != null) {
            for (Map.Entry<String, VolumeSnapshotConfigModelV0.VolumeConfigModel> entry : volumeConfigs.entrySet()) {
                m.put(entry.getKey(), new VolumeOptionalConfigAdapter(entry.getValue()));
            }
        }
        return m;
    }

    @Override
    public Optional<OptionalVolumeConfig> getVolumeConfig(String volumeName) {
        Map<String, VolumeSnapshotConfigModelV0.VolumeConfigModel> volumeConfigs = model.getVolumeConfig();
        if (volumeConfigs != null) {
            // A missing key and a key mapped to null both give an empty result.
            VolumeSnapshotConfigModelV0.VolumeConfigModel cfg = volumeConfigs.get(volumeName);
            if (cfg != null)
                return Optional.of(new VolumeOptionalConfigAdapter(cfg));

        }
        return Optional.empty();
    }

    @Override
    public <OPTIONAL_CONFIG extends ProviderOptionalConfig> Optional<OPTIONAL_CONFIG> getProviderConfig(
            String providerName, Class<OPTIONAL_CONFIG> providerOptionalConfigClass) {
        // An unknown provider name fails here, before the stored JSON is examined.
        VolumeSnapshotProvider provider = registry.getProvider(providerName).orElseThrow(
                () -> new IllegalArgumentException(String.format("providerName '%s'", providerName)));

        // The requested class must be a supertype of the provider's own config class; asking with
        // ProviderOptionalConfig.class, as toString does, passes for any provider.
        if (!providerOptionalConfigClass.isAssignableFrom(provider.getOptionalConfigClass()))
            throw new IllegalArgumentException(String.format("providerOptionalConfigClass %s not assignable from %s",
                    provider.getOptionalConfigClass().getName(),
                    providerOptionalConfigClass.getName()));

        if (model.getProviderConfig() != null) {
            ObjectNode configNode = model.getProviderConfig().get(providerName);
            // A provider with no stored section gives an empty result, not a default config.
            if (configNode != null) {
                try {
                    // The provider's own stored model class is passed so that the model class
                    // check in ProviderConfigService always matches.
                    final Class<?> modelClass = provider.getStoredModelClass();
                    return Optional.of(providerConfigService.deserializeProviderConfig(providerName, configNode,
                            providerOptionalConfigClass, modelClass));
                } catch (ProviderConfigService.DeserializationException ex) {
                    // Bad stored JSON is not fatal: it is logged and the method falls through to
                    // return empty.
                    log.warn("Error deserializing config for Volume Snapshot Provider '{}'", providerName, ex);
                } catch (ProviderConfigService.NoSuchProviderException ex) {
                    // Reported the same way as an unknown name in the lookup above.
                    throw new IllegalArgumentException("providerName", ex);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("V0ConfigAdapter{");
        // Appends the Optional itself, so the output shows its Optional wrapper text.
        sb.append("enabled=").append(isEnabled());
        sb.append(", defaultProvider=");
        Optional<String> dp = getDefaultProvider();
        if (dp.isPresent())
            sb.append('\'').append(dp.get()).append('\'');
        else
            sb.append("<none>");
        sb.append(", volumeConfig={");

        // Tracks the first printed entry so commas go only between entries.
        boolean first = true;
        if (model.getVolumeConfig() != null) {
            for (String vol : model.getVolumeConfig().keySet()) {
                // Keys whose value is null produce an empty result and are left out of the output.
                Optional<OptionalVolumeConfig> vc = getVolumeConfig(vol);
                if (vc.isPresent()) {
                    if (!first) sb.append(',');
                    first = false;
                    sb.append('\'').append(vol).append("'=").append(vc.get());
                }
            }
        }
        sb.append("}, providerConfig={");
        first = true;
        // Walks every registered provider, not just those stored in the model; each call
        // deserialises afresh, and providers with no stored or readable config are omitted.
        for(String provider : registry.stream().map(VolumeSnapshotProvider::getName)
                .collect(Collectors.toList())) {
            Optional<ProviderOptionalConfig> pc = getProviderConfig(provider, ProviderOptionalConfig.class);
            if (pc.isPresent()) {
                if (!first) sb.append(',');
                first = false;
                sb.append('\'').append(provider).append("'=").append(pc.get());
            }
        }
        sb.append("}}");
        return sb.toString();
    }

    /**
     * Wraps one per-volume model, applying the same rule that null or empty strings count as
     * unset.
     */
    private static class VolumeOptionalConfigAdapter implements OptionalVolumeConfig {
        private final VolumeSnapshotConfigModelV0.VolumeConfigModel model;
        VolumeOptionalConfigAdapter(VolumeSnapshotConfigModelV0.VolumeConfigModel model) {
            this.model = model;
        }

        @Override
        public Optional<Boolean> isEnabled() {
            // Always present, so a volume from this model never leaves enabled unset.
            return Optional.of(model.isEnabled());
        }

        @Override
        public Optional<String> getProvider() {
            if (model.getProvider() == null || model.getProvider().isEmpty())
                return Optional.empty();
            else
                return Optional.of(model.getProvider());
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("VolumeConfigAdapter{");
            sb.append("enabled=");
            // The unset branch cannot be reached for this adapter, since isEnabled always returns
            // a present value.
            if (isEnabled().isPresent()) sb.append(isEnabled().get());
            else sb.append("<none>");
            sb.append(", provider=");
            Optional<String> p = getProvider();
            if (p.isPresent())
                sb.append('\'').append(p.get()).append('\'');
            else sb.append("<none>");
            sb.append('}');
            return sb.toString();
        }
    }
}
