package com.talrotro.volsnaps.lvm.config;

import com.talrotro.volsnap.spi.ProviderConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Provider configuration specific for the LVM provider.
 */
public interface LvmProviderConfig extends ProviderConfig {

    /** The default LVM snapshot size, as a percentage of the origin. */
    int getDefaultSnapshotSizePercent();

    /**
     * Root directory under which snapshots are mounted.
     */
    Path getSnapshotMountRoot();

    /** Return the explicit volume configurations. */
    Map<String, ? extends VolumeConfig> getVolumeConfig();

    /**
     * Return the config for the given volume, or {@link Optional#empty()} when
     * the given volume isn't explicitly configured.
     *
     * @param volume the volume name
     */
    default Optional<? extends VolumeConfig> getVolumeConfig(String volume) {
        // A volume missing from the map yields empty rather than null, so callers can fall back to
        // the default size.
        return Optional.ofNullable(getVolumeConfig().get(volume));
    }

    /**
     * Explicit settings for one volume; an empty size means the default percentage applies.
     */
    interface VolumeConfig {
        OptionalInt getSnapshotSizePercent();
    }

}
