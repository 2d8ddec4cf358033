/*
 * Supplies a PreviousBackupMountFactory bound to a backup context and base backup info.
 */
package com.jalvelio.backup;

public interface PreviousBackupMountService {
    PreviousBackupMountFactory create(BackupContext ctx, BaseBackupInfo baseBackupInfo);
}
