/*
 * Creates a mount payload input provider for the backup a BackupInfo describes. UNSUPPORTED is a
 * ready-made factory whose create always throws UnsupportedOperationException.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;

import java.io.IOException;

public interface SnapshotBackupMountPayloadInputProviderFactory {
    SnapshotBackupMountPayloadInputProviderFactory UNSUPPORTED = backupInfo -> {
        throw new UnsupportedOperationException("snapshot payload unsupported");
    };

    BackupMountPayloadInputProvider create(BackupInfo backupInfo) throws IOException;
}
