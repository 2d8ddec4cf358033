package com.talrotro.volsnaps.lvm.config;

import com.talrotro.volsnap.config.ConfigAnnotation;
import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;

import java.nio.file.Path;
import java.util.Map;

/**
 * LVM-specific provider configuration, with a main task of propagating the info
 * about where config values came from.
 *
 * @see com.talrotro.volsnap.config.ConfigAnnotation
 */
public interface LvmProviderAnnotatedConfig extends ProviderAnnotatedConfig, LvmProviderConfig {

    /**
     * Annotation recording where the effective default snapshot size came from, alongside the
     * plain value inherited from LvmProviderConfig.
     */
    ConfigAnnotation<Integer> getDefaultSnapshotSizePercentAnnotation();

    ConfigAnnotation<Path> getSnapshotMountRootAnnotation();

    /**
     * Per-volume configs that also carry the origin of each volume's snapshot size.
     */
    Map<String, VolumeAnnotatedConfig> getAnnotatedVolumeConfig();

    interface VolumeAnnotatedConfig extends LvmProviderConfig.VolumeConfig {
        ConfigAnnotation<Integer> getSnapshotSizePercentAnnotation();
    }
}
