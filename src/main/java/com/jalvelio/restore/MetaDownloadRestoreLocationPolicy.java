/*
 * Builds one redirecting volume per backed up mount, each with its own mount output created by the
 * storage system on the same meta folder under targetPath. All volumes share one placeholder
 * device, and only targetPath itself is checked for write access.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.RedirectToAlternateLocationMountOutput;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Restores the items of every backed up mount into the "meta" folder of the backup's local index
 * directory, by their paths relative to the mount, where {@code LocalMetaInput} reads them, as used
 * when downloading backup metadata.
 */
public class MetaDownloadRestoreLocationPolicy implements RestoreLocationPolicy {
    private final StorageSystem storageSystem;
    private final TreePath targetPath;

    public MetaDownloadRestoreLocationPolicy(StorageSystem storageSystem, TreePath targetPath) {
        this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
        this.targetPath = Preconditions.checkNotNull(targetPath, "targetPath");
    }

    @Override
    public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
        // A tree map keys the volumes by mount path, so they come back in TreePath order, and a
        // later mount with an equal path replaces the earlier one.
        Map<TreePath, Volume> redirectionMap = Maps.newTreeMap();
        Set<Device> devices = Collections.singleton(new MetaDownloadDevice());

        TreePath metaPath = targetPath.append("meta");
        for (MountEntry mount : backupInfo.getMounts()) {
            // A new storage output is created for each mount; the mount path's element count is
            // passed so the redirecting output can place paths relative to that mount.
            MountOutput output = new RedirectToAlternateLocationMountOutput(metaPath, storageSystem.createMountOutput(metaPath),
                    mount.getPath().getElementCount());
            // Each volume maps just its own mount path to its output.
            redirectionMap.put(mount.getPath(), new RedirectToAlternateLocationVolume(devices, ImmutableMap.of(mount.getPath(), output)));
        }
        return redirectionMap.values();
    }

    @Override
    public List<TreePath> getLocationsToCheckWriteAccess() {
        // The target path is checked rather than the meta folder below it.
        return Collections.singletonList(targetPath);
    }

    private static class MetaDownloadDevice implements Device {
        @Override
        public String getName() {
            // Fixed name shared by every volume this policy lists.
            return "meta-download";
        }
    }
}
