package com.talrotro.volsnap.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrotro.volsnap.config.conversion.ProviderStoredModelConverter;
import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns a provider's raw JSON config node into that provider's optional-config type, passing
 * through its stored-model versions.
 */
@Service
public class ProviderConfigService {
    private final ObjectMapper objectMapper;
    private final VolumeSnapshotProviderRegistry registry;

    @Autowired
    public ProviderConfigService(ObjectMapper objectMapper, VolumeSnapshotProviderRegistry registry) {
        this.objectMapper = objectMapper;
        this.registry = registry;
    }

    /**
     * Attempts to deserialise a Volume Snapshot Provider's configuration into a {@link ProviderOptionalConfig}
     * representation
     *
     * @param providerName name of the provider
     * @param modelNode the model root node
     * @param providerConfigClass class of the output DTO
     * @param providerConfigModelClass class of the input DTO
     * @param <OPTIONAL_CONFIG> type of the output DTO
     * @param <MODEL> type of the input DTO
     * @return the deserialized config
     * @throws DeserializationException if there is an error deserialising into the provider's model class
     * @throws NoSuchProviderException if the provider name is invalid
     */
    <OPTIONAL_CONFIG extends ProviderOptionalConfig, MODEL> OPTIONAL_CONFIG deserializeProviderConfig(String providerName,
                                                                                                       ObjectNode modelNode,
                                                                                                       Class<OPTIONAL_CONFIG> providerConfigClass,
                                                                                                       Class<MODEL> providerConfigModelClass) throws DeserializationException, NoSuchProviderException {
        // An unknown name is a checked NoSuchProviderException here, unlike the argument checks
        // below.
        Optional<VolumeSnapshotProvider> provider = registry.getProvider(providerName);
        if (!provider.isPresent())
            throw new NoSuchProviderException(providerName);

        // A class mismatch is treated as a programming error and raises AssertionError, not a
        // checked exception. In the message, "expected" is the provider's class.
        if (!providerConfigClass.isAssignableFrom(provider.get().getOptionalConfigClass())) {
            throw new AssertionError(String.format("Config class type mismatch. Expected %s but got %s",
                    provider.get().getOptionalConfigClass().getName(), providerConfigClass.getName()));
        }
        // The node is bound to providerConfigModelClass, so it must be a supertype of the
        // provider's stored model class for the converter to accept it.
        if (!providerConfigModelClass.isAssignableFrom(provider.get().getStoredModelClass())) {
            throw new AssertionError(String.format("Config model class type mismatch. Expected %s but got %s",
                    provider.get().getStoredModelClass().getName(), providerConfigModelClass.getName()));
        }

        // Use the provider's adapter to convert the provider's config model to the provider optional config
        try {
            // This is the unversioned class name that refers to the provider's model POJO
            MODEL m = objectMapper.readerFor(providerConfigModelClass).readValue(modelNode);
            // This converts to the version that matches the provider's implementation (current)
            ProviderStoredModelConverter<?, OPTIONAL_CONFIG, ?, ?, MODEL, ? extends MODEL, ?, ?> converter = new ProviderStoredModelConverter<>(provider.get());

            // Current providers expect their current version, when they are adapted, so ask the converter to convert to the current version
            Object currentModel = converter.convert(m, provider.get().getCurrentStoredModelVersionClass());
            // Adapt current version to the provider's optional config
            OPTIONAL_CONFIG cfg = (OPTIONAL_CONFIG) provider.get().adaptStoredModelToConfig(currentModel);
            // The unchecked cast relies on the assignability check above. Only IOException from
            // Jackson is wrapped, and errors from the converter or the adapter propagate
            // unchanged.
            return cfg;
        } catch (IOException ex) {
            throw new DeserializationException(String.format("Unable to deserialise config model for provider '%s' to type %s",
                    providerName, providerConfigClass.getName()), ex);
        }
    }

    static class DeserializationException extends Exception {
        DeserializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static class NoSuchProviderException extends Exception {
        NoSuchProviderException(String message) {
            super(message);
        }
    }
}
