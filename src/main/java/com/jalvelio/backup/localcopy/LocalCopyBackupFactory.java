/*
 * Declares how a backup obtains local-copy data: base-backup info for an account and backup date,
 * an optional output factory for each mount point, and an optional local-copy directory. NONE
 * implements all three calls without any I/O. Callers can therefore always hold a non-null factory
 * and branch on the returned Optionals.
 */
package com.jalvelio.backup.localcopy;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public interface LocalCopyBackupFactory {
    BaseBackupInfo getBaseBackupInfo(UUID accountId, BackupDate backupDate, Optional<BackupDate> lastBackupOptional);

    Optional<MountPointBackupOutputFactory> getMountPointBackupOutputFactory(UUID accountId, SecureKey backupKey, boolean caseSensitive, long backupDateInSeconds, UUID backupSetId, ImmutableList<BackupSetInfo> backupSetInfoList, StorageSystem storageSystem);

    Optional<Path> getLocalCopyPath();

    /**
     * Returns fixed answers and ignores every argument, so it needs no account, key or storage
     * state.
     */
    LocalCopyBackupFactory NONE = new LocalCopyBackupFactory() {

        @Override
        public BaseBackupInfo getBaseBackupInfo(UUID accountId, BackupDate backupDate,
                                                Optional<BackupDate> lastBackupOptional) {
            // Uses the shared constant rather than reading any missing-item record.
            return BaseBackupInfo.NO_ITEMS_MISSING;
        }

        @Override
        public Optional<MountPointBackupOutputFactory> getMountPointBackupOutputFactory(UUID accountId, SecureKey backupKey, boolean caseSensitive, long backupDateInSeconds, UUID backupSetId, ImmutableList<BackupSetInfo> backupSetInfoList, StorageSystem storageSystem) {
            return Optional.empty();
        }

        @Override
        public Optional<Path> getLocalCopyPath() {
            return Optional.empty();
        }
    };

}
