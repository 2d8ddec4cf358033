package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;

import java.util.List;

/**
 * Decides where the mounts of a backup are restored to: the volumes that receive them and the
 * locations that must be writable before the restore starts.
 */
public interface RestoreLocationPolicy {

    /**
     * Lists the target volumes for the mounts of the given backup. A mount without a target is
     * not restored.
     */
    Iterable<Volume> listVolumeTargets(BackupInfo backupInfo);

    /**
     * Locations whose write access is checked before the restore; empty when none are checked.
     */
    List<TreePath> getLocationsToCheckWriteAccess();
}
