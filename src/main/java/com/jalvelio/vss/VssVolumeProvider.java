package com.jalvelio.vss;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * Abstraction of service that is capable to return volume specific
 * {@link VssProvider}.
 */
public interface VssVolumeProvider {

    /**
     * Provider used when VSS is disabled: it never finds a provider for any volume and reports
     * none as available.
     */
    VssVolumeProvider DISABLED = new VssVolumeProvider() {

        @Override
        public Optional<VssProvider> get(String volumeName, String volumeID) {
            // Empty means no VSS provider applies to this volume.
            return Optional.empty();
        }

        @Override
        public Collection<VssProvider> getAvailableProviders() {
            return Collections.emptySet();
        }

    };

    /**
     * Get VSS provider for specified information of volume snapshot.
     * @param volumeName name of snapshot volume.
     * @param volumeID unique ID of snapshot volume.
     * @return the VSS provider for the specified volume snapshot details.
     * */
    Optional<VssProvider> get(String volumeName,
                              String volumeID);
    
    /**
     * Get a list of all providers that could be used on this client machine.
     * @return list of providers.
     */
    Collection<VssProvider> getAvailableProviders();

}
