/*
 * Collects the eleven location resolvers handed in by Spring and returns the same instances from
 * its getters, without computing any paths itself. Data, archive and backup history resolve from
 * the same setting store, while the local copy pair reads the local copy feature model.
 */
package com.jalvelio.service.locations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocationsImpl implements Locations {

    /**
     * Root that archive and backup history paths are resolved under.
     */
    private final DataLocation dataLocation;
    private final com.talrotro.locations.LogsLocation logsLocation;
    private final ArchiveHistoryLocation archiveHistoryLocation;
    private final BackupHistoryLocation backupHistoryLocation;
    /**
     * Resolves history/ plus the credentials id under the data directory, per account.
     */
    private final BackupAccountLocation backupAccountLocation;
    private final SnapshotImportLocation snapshotImportLocation;
    /**
     * Yields an empty Optional when the local copy path is unset or unparsable.
     */
    private final LocalCopyLocation localCopyLocation;
    /**
     * Appends the credentials id to the local copy path, staying empty when that path is.
     */
    private final LocalCopyAccountLocation localCopyAccountLocation;
    private RestoreDefaultLocation restoreDefaultLocation;
    private SnapshotDiskRestoreLocation snapshotDiskRestoreLocation;
    private SnapshotDiskBackupLocation snapshotDiskBackupLocation;

    /**
     * Constructor injection: each of the eleven arguments must be available as a bean when the
     * context starts, or the context fails to build.
     */
    @Autowired
    public LocationsImpl(DataLocation dataLocation, com.talrotro.locations.LogsLocation logsLocation,
                         ArchiveHistoryLocation archiveHistoryLocation, BackupHistoryLocation backupHistoryLocation,
                         BackupAccountLocation backupAccountLocation, SnapshotImportLocation snapshotImportLocation,
                         LocalCopyLocation localCopyLocation, LocalCopyAccountLocation localCopyAccountLocation,
                         RestoreDefaultLocation restoreDefaultLocation,
                         SnapshotDiskRestoreLocation snapshotDiskRestoreLocation,
                         SnapshotDiskBackupLocation snapshotDiskBackupLocation) {
        this.dataLocation = dataLocation;
        this.logsLocation = logsLocation;
        this.archiveHistoryLocation = archiveHistoryLocation;
        this.backupHistoryLocation = backupHistoryLocation;
        this.backupAccountLocation = backupAccountLocation;
        this.snapshotImportLocation = snapshotImportLocation;
        this.localCopyLocation = localCopyLocation;
        this.localCopyAccountLocation = localCopyAccountLocation;
        this.restoreDefaultLocation = restoreDefaultLocation;
        this.snapshotDiskRestoreLocation = snapshotDiskRestoreLocation;
        this.snapshotDiskBackupLocation = snapshotDiskBackupLocation;
    }

    @Override
    public DataLocation getDataLocation() {
        // Same injected instance on every call; actual paths come from calling resolvePath with a
        // setting store.
        return dataLocation;
    }

    @Override
    public com.talrotro.locations.LogsLocation getLogsLocation() {
        return logsLocation;
    }

    @Override
    public ArchiveHistoryLocation getArchiveHistoryLocation() {
        return archiveHistoryLocation;
    }

    @Override
    public BackupHistoryLocation getBackupHistoryLocation() {
        return backupHistoryLocation;
    }

    @Override
    public BackupAccountLocation getBackupAccountLocation() {
        // Callers supply the credentials id per call; this object holds none.
        return backupAccountLocation;
    }

    @Override
    public SnapshotImportLocation getSnapshotImportLocation() {
        return snapshotImportLocation;
    }

    @Override
    public LocalCopyLocation getLocalCopyLocation() {
        return localCopyLocation;
    }

    @Override
    public LocalCopyAccountLocation getLocalCopyAccountLocation() {
        return localCopyAccountLocation;
    }

    @Override
    public RestoreDefaultLocation getRestoreDefaultLocation() {
        return restoreDefaultLocation;
    }

    @Override
    public SnapshotDiskRestoreLocation getSnapshotDiskRestoreLocation() {
        return snapshotDiskRestoreLocation;
    }

    @Override
    public SnapshotDiskBackupLocation getSnapshotDiskBackupLocation() {
        return snapshotDiskBackupLocation;
    }
}
