/*
 * Restores each mount of the backup to its original place. It finds the local volume at the
 * longest parent path of the mount and redirects the mount to that volume's own mount output.
 * Mounts with no matching path or volume are left out, and no extra location is offered for a
 * write-access check.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.VolumeFunctions;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;

/**
 * Creates RedirectToAlternateLocationVolume(s) that redirect each backed-up mount to the mount output
 * of the local volume with the longest parent path of that mount.
 */
public class OriginalRestoreLocationPolicy implements RestoreLocationPolicy {
    private final StorageSystem storageSystem;

    public OriginalRestoreLocationPolicy(StorageSystem storageSystem) {
        Preconditions.checkNotNull(storageSystem, "storageSystem");

        this.storageSystem = storageSystem;
    }

    @Override
    public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
        // The volumes are listed once and then searched again for every mount.
        Iterable<Volume> volumes = storageSystem.listVolumes();

        ImmutableMap.Builder<TreePath, Volume> redirectionMapBuilder = new ImmutableMap.Builder<>();
        for (MountEntry mount : backupInfo.getMounts()) {
            // If no volume path is a parent of the mount, or no volume matches the path found, the
            // mount gets no entry.
            VolumeFunctions.findLongestParentPath(volumes, mount.getPath()).ifPresent(
                    parentPath -> VolumeFunctions.findVolume(volumes, parentPath).ifPresent(volume -> {

                        ImmutableMap.Builder<TreePath, MountOutput> mountOutputMapBuilder = new ImmutableMap.Builder<>();
                        mountOutputMapBuilder.put(mount.getPath(), volume.getMountOutput(mount.getPath()));

                        // The redirect keeps the local volume's devices and maps only this mount
                        // path to its output.
                        RedirectToAlternateLocationVolume redirectVolume = new RedirectToAlternateLocationVolume(volume.getDevices(), mountOutputMapBuilder.build());
                        // Guava's builder rejects duplicate keys, so build fails on a repeated
                        // mount path; the values keep mount order.
                        redirectionMapBuilder.put(mount.getPath(), redirectVolume);
                    })
            );
        }
        return redirectionMapBuilder.build().values();
    }

    @Override
    public List<TreePath> getLocationsToCheckWriteAccess() {
        return Collections.emptyList();
    }

}
