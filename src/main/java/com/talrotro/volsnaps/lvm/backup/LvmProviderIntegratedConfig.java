/*
 * Settings read by the LVM backup code: the root under which snapshots are mounted and, per volume
 * name, the snapshot size as a percent.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.talrotro.volsnap.spi.ProviderIntegratedConfig;

import java.nio.file.Path;

public interface LvmProviderIntegratedConfig extends ProviderIntegratedConfig {
    Path getSnapshotMountRoot();
    VolumeConfig getVolumeConfig(String volumeName);

    interface VolumeConfig {
        int getSnapshotSizePercent();
    }
}
