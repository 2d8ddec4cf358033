/*
 * Pairs a backup date with a mount id as an immutable value, and defines no equals or hashCode of
 * its own.
 */
package com.jalvelio.backup;

import java.util.UUID;

class BackupMountId {
    private final BackupDate backupDate;
    private final UUID mountId;

    BackupMountId(final BackupDate backupDate, final UUID mountId) {
        this.backupDate = backupDate;
        this.mountId = mountId;
    }

    public BackupDate getBackupDate() {
        return backupDate;
    }

    public UUID getMountId() {
        return mountId;
    }
}
