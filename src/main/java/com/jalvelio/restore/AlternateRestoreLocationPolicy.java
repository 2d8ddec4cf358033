/*
 * For every backed up mount, listVolumeTargets builds a volume that sends that mount's path to an
 * output at the one restore folder, in flat or full-path form. Only that folder is reported for
 * the write access check.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationMountOutput;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.RedirectToFlatLocationMountOutput;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Restores every mount under one alternate folder: with the full original path below it, or flat
 * (each file and folder directly in it, by name only).
 */
public class AlternateRestoreLocationPolicy implements RestoreLocationPolicy {
    private final StorageSystem storageSystem;
    private final TreePath restorePath;
    private final boolean flat;

    public AlternateRestoreLocationPolicy(StorageSystem storageSystem, TreePath restorePath, boolean flat) {
        this.storageSystem = storageSystem;
        this.restorePath = restorePath;
        this.flat = flat;
    }

    @Override
    public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
        // A tree map keyed by mount path, so volumes come back in path order; two mounts with the
        // same path keep only the later one.
        Map<TreePath, Volume> redirectionMap = Maps.newTreeMap();
        // A single device set, implemented by a lambda, is shared by every volume built here.
        Set<Device> devices = Collections.singleton(() -> "redirect");
        for (MountEntry mount : backupInfo.getMounts()) {
            // A new output over the same restore folder is created for each mount.
            MountOutput target = storageSystem.createMountOutput(restorePath);
            MountOutput output = flat
                    ? new RedirectToFlatLocationMountOutput(restorePath, target)
                    : new RedirectToAlternateLocationMountOutput(restorePath, target, 0);
            redirectionMap.put(mount.getPath(), new RedirectToAlternateLocationVolume(devices, ImmutableMap.of(mount.getPath(), output)));
        }
        return redirectionMap.values();
    }

    @Override
    public List<TreePath> getLocationsToCheckWriteAccess() {
        // Every mount writes below this one folder, so it is the only location to check.
        return Collections.singletonList(restorePath);
    }
}
