/*
 * Single entry point to eleven location resolvers, so callers can reach data, log, history,
 * snapshot, restore and local copy paths from one injected object.
 */
package com.jalvelio.service.locations;

public interface Locations {

    DataLocation getDataLocation();

    com.talrotro.locations.LogsLocation getLogsLocation();

    ArchiveHistoryLocation getArchiveHistoryLocation();

    BackupHistoryLocation getBackupHistoryLocation();

    SnapshotImportLocation getSnapshotImportLocation();

    RestoreDefaultLocation getRestoreDefaultLocation();

    SnapshotDiskRestoreLocation getSnapshotDiskRestoreLocation();

    SnapshotDiskBackupLocation getSnapshotDiskBackupLocation();

    BackupAccountLocation getBackupAccountLocation();

    LocalCopyLocation getLocalCopyLocation();

    LocalCopyAccountLocation getLocalCopyAccountLocation();
}
