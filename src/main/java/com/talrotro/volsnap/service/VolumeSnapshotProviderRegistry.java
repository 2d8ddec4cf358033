package com.talrotro.volsnap.service;

import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VolumeSnapshotProviderRegistry {
    private static final Logger log = LoggerFactory.getLogger(VolumeSnapshotProviderRegistry.class);
    /**
     * Keyed by provider name; a later provider with the same name replaces an earlier one, and
     * iteration order follows the hash map, not registration order.
     */
    private final Map<String, VolumeSnapshotProvider> providers = new HashMap<>();

    /**
     * The default constructor.
     *
     * @param providers The providers that will be loaded as list.
     */
    @Autowired
    public VolumeSnapshotProviderRegistry(List<VolumeSnapshotProvider> providers) {
        // Duplicates are overwritten silently here, yet the next loop still logs every provider in
        // the list, so the log can show more providers than are kept.
        providers.forEach(p -> this.providers.put(p.getName(), p));
        providers.forEach(p -> log.debug("Registered provider: {}", p.getName()));
    }

    /**
     * Returns the provider for a provider name.
     *
     * @param provider The provider name.
     * @return The matching provider, or Optional.empty(), if that provider does not exist.
     */
    public Optional<VolumeSnapshotProvider> getProvider(String provider) {
        // A null or unknown name yields an empty Optional rather than an exception.
        return Optional.ofNullable(providers.get(provider));
    }

    /**
     * Returns all providers as collection.
     *
     * @return The collection of providers.
     */
    public Collection<VolumeSnapshotProvider> getAllProviders() {
        // This is a live view of the internal map, so callers see later changes to it.
        return providers.values();
    }

    /**
     * Performs the given action for each provider in the registry.
     *
     * @param action The consumer to be executed for each element.
     */
    public void forEach(Consumer<? super VolumeSnapshotProvider> action) {
        // Runs in hash map order; callers must not rely on providers running in any particular
        // sequence.
        providers.values().forEach(action);
    }

    /**
     * Returns a stream of all provider instances.
     *
     * @return The stream.
     */
    public Stream<VolumeSnapshotProvider> stream() {
        return providers.values().stream();
    }
}
