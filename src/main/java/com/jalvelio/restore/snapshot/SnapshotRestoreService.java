/*
 * Loads snapshot backups and joins them into a chain that shares one global container setup.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupInfo;

import java.io.IOException;
import java.util.List;

interface SnapshotRestoreService {

  SnapshotBackup load(BackupInfo backupInfo) throws IOException;

  SnapshotBackupChain chain(List<SnapshotBackup> backupList);
}
