/*
 * Plans a restore into one target folder and wraps each mount of the backup in its own redirect
 * volume. For each mount, a fresh planner over the shared selection gives the target path and the
 * point of divergence. Together with a mount output for the restore path, these form that mount's
 * only redirect entry. Volumes are returned in mount-path order, and only the restore path is
 * offered for a write-access check.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.RedirectToMinimalFolderMountOutput;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates RedirectToAlternateLocationVolume(s) containing a single RedirectToMinimalFolderMountOutput instance.
 */

public class MinimalRestoreLocationPolicy implements RestoreLocationPolicy {
    private final StorageSystem storageSystem;
    private final TreePath restorePath;
    private final BasicSelectionModel selectionModel;

    public MinimalRestoreLocationPolicy(StorageSystem storageSystem, TreePath restorePath, BasicSelectionModel selectionModel) {
        this.storageSystem = storageSystem;
        this.restorePath = restorePath;
        this.selectionModel = selectionModel;
    }

    @Override
    public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
        // A tree map keeps the volumes ordered by mount path; if a mount path repeats, only its
        // last volume is kept.
        Map<TreePath, Volume> redirectionMap = Maps.newTreeMap();
        // One device set, holding the device named "redirect", is shared by every volume built
        // here.
        Set<Device> devices = Collections.singleton(new RedirectDevice());

        for (MountEntry mount : backupInfo.getMounts()) {
            MinimalPathRestorePlanner minimalPathRestorePlanner = new MinimalPathRestorePlanner(selectionModel, mount.getPath(), restorePath);
            // Java evaluates arguments left to right, so the target path is read before
            // getPointOfDivergence removes the longest root from the planner's list.
            RedirectToAlternateLocationVolume volume = new RedirectToAlternateLocationVolume(devices, ImmutableMap.of(mount.getPath(),
                    new RedirectToMinimalFolderMountOutput(minimalPathRestorePlanner.getRestoreTargetPath(),
                            storageSystem.createMountOutput(restorePath), minimalPathRestorePlanner.getPointOfDivergence())));
            redirectionMap.put(mount.getPath(), volume);
        }

        return redirectionMap.values();
    }

    @Override
    public List<TreePath> getLocationsToCheckWriteAccess() {
        return Collections.singletonList(restorePath);
    }

    private static class RedirectDevice implements Device {
        @Override
        public String getName() {
            return "redirect";
        }
    }
}
