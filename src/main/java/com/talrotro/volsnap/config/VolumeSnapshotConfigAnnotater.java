package com.talrotro.volsnap.config;

/**
 *
 * Utilty that indicates where the value comes from, and whether it is overridden
 */
public interface VolumeSnapshotConfigAnnotater {
    /**
     * Annotates the config to indicate the source and where overridden values came fom
     * @param defaultConfig the default configuration
     * @param storedConfig the stored configuration
     * @param activeConfig the active configuration, with any backup profile values applied
     */
    VolumeSnapshotAnnotatedConfig annotateConfiguration(
            VolumeSnapshotOptionalConfig defaultConfig,
            VolumeSnapshotOptionalConfig storedConfig,
            VolumeSnapshotConfig activeConfig);
}
