/*
 * Read-only view of a backup's stored metadata, built from the transfer model: backup mode, global
 * threshold, optional base backup date and stale flag.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.dto.backup.BackupMetadataTransferModel;
import com.jalvelio.dto.backup.BackupMode;

import java.util.Optional;

public class BackupMetadata {

    private final BackupMode backupMode;
    private final GlobalThreshold globalThreshold;
    private final String baseBackupDate;
    private final boolean stale;

    public BackupMetadata(final BackupMetadataTransferModel transferModel) {
        this.backupMode = transferModel.getBackupMode();
        this.globalThreshold = GlobalThreshold.fromBytes(transferModel.getGlobalThreshold());
        // An absent base date is kept as null and turned back into an empty Optional by
        // getBaseBackupDate.
        this.baseBackupDate = transferModel.getBaseBackupDate().orElse(null);
        this.stale = transferModel.isStale();
    }

    public GlobalThreshold getGlobalThreshold() {
        return globalThreshold;
    }

    public Optional<String> getBaseBackupDate() {
        return Optional.ofNullable(baseBackupDate);
    }

    public BackupMode getBackupMode() {
        return backupMode;
    }

    public boolean isFull() {
        // True only for FULL; any other mode counts as not full.
        return backupMode == BackupMode.FULL;
    }

    public boolean isStale() {
        return stale;
    }
}
