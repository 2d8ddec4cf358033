/*
 * Lookup over the available snapshot providers, plus a supported flag. empty() returns a new model
 * with no providers, where findById is empty for every id and isSupported is false.
 */
package com.jalvelio.vss;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

public interface VssProviderModel {
    Optional<VssProvider> findById(UUID providerId);
    Collection<VssProvider> getProviders();
    boolean isSupported();

    public static VssProviderModel empty() {
        return new VssProviderModel() {
            @Override
            public Optional<VssProvider> findById(UUID providerId) {
                return Optional.empty();
            }

            @Override
            public Collection<VssProvider> getProviders() {
                return Collections.emptyList();
            }

            @Override
            public boolean isSupported() {
                return false;
            }
        };
    }
}
