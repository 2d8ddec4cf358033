package com.jalvelio.backup;

import java.util.Optional;
import java.util.UUID;

/**
 * Simple implementation of {@link BaseBackupInfo} without pre-existing backup.
 */
class SimpleBaseBackupInfo implements BaseBackupInfo {
    private final boolean fullCopy;

    /**
     * Constructor.
     *
     * @param fullCopy
     *            if the backup is a full copy type.
     */
    SimpleBaseBackupInfo(boolean fullCopy) {
        this.fullCopy = fullCopy;
    }

    @Override
    public BaseBackupMountPointInfo getMountInfo(Optional<UUID> mountId) {
        // The mount id is ignored: with no earlier backup, every mount point gets the same answer.
        if (fullCopy) {
            return BaseBackupMountPointInfo.FULL;
        }
        return BaseBackupMountPointInfo.NONE;
    }
}
