package com.talrotro.volsnaps.lvm.config;

import com.talrotro.volsnap.spi.ProviderOptionalConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Provider configuration specific for the LVM provider.
 */
public interface LvmProviderOptionalConfig extends ProviderOptionalConfig {

    /** The default LVM snapshot size, as a percentage of the origin. */
    OptionalInt getDefaultSnapshotSizePercent();

    /**
     * Empty when no mount root was configured at this level.
     */
    Optional<Path> getSnapshotMountRoot();

    /** Return the explicit volume configurations. */
    Optional<Map<String, ? extends VolumeConfig>> getVolumeConfig();

    /**
     * Return the config for the given volume, or {@link Optional#empty()} when
     * the given volume isn't explicitly configured.
     *
     * @param volume the volume name
     */
    default Optional<? extends VolumeConfig> getVolumeConfig(String volume) {
        // The null check covers implementations that return null instead of an empty Optional.
        Optional<Map<String, ? extends VolumeConfig>> volumeConfig = getVolumeConfig();
        // Empty is returned both when no volume map exists and when the volume has no entry in it.
        return volumeConfig == null || !volumeConfig.isPresent() ? Optional.empty() : Optional.ofNullable(volumeConfig.get().get(volume));
    }

    /**
     * Optional counterpart of the per-volume config; an empty size means not set here.
     */
    interface VolumeConfig {
        OptionalInt getSnapshotSizePercent();
    }

}
