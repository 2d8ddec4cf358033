/*
 * Snapshot settings in which every value may be absent: a global switch, a default provider, and
 * per-volume entries both as a whole map and by name. Provider settings are returned as an
 * Optional of the requested type.
 */
package com.talrotro.volsnap.config;

import com.talrotro.volsnap.spi.ProviderOptionalConfig;

import java.util.Map;
import java.util.Optional;

public interface VolumeSnapshotOptionalConfig {

    Optional<Boolean> isEnabled();

    Optional<String> getDefaultProvider();

    Map<String, ? extends OptionalVolumeConfig> getVolumeConfig();

    Optional<OptionalVolumeConfig> getVolumeConfig(String volumeName);

    interface OptionalVolumeConfig {

        Optional<Boolean> isEnabled();

        Optional<String> getProvider();
    }

    <T extends ProviderOptionalConfig> Optional<T> getProviderConfig(String providerName, Class<T> providerConfigClass);
}
