/*
 * Builds the iterator of scan entries for one mount point. A selection-model filter decides which
 * entries the scanner yields. A cancellation check runs before each filter call, and a cancelled
 * token turns into an exception that aborts the scan.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.backup.BackupCancelledException;
import com.jalvelio.backup.EstimationInterruptedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.MountPointScanner;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.size.SelectionModelScanEntryFilter;

import java.util.Iterator;

/**
 * Set up boolean visitor to scan entries and notice any cancellation.
 */
class BackupEntryScanner {
    private final SelectionModel selectionModel;
    private final TreePath mountPoint;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final BackupEntryScanSettings backupEntryScanSettings;

    BackupEntryScanner(SelectionModel selectionModel, TreePath mountPoint, CancellationToken cancellationToken, StringResource strRes, BackupEntryScanSettings backupEntryScanSettings) {
        this.selectionModel = selectionModel;
        this.mountPoint = mountPoint;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.backupEntryScanSettings = backupEntryScanSettings;
    }

    Iterator<ScanEntry> getScanEntries(MountPointScanner mountPointScanner) {
        // The setting is passed as a method reference, so the filter reads it each time it calls
        // it.
        SelectionModelScanEntryFilter filter = new SelectionModelScanEntryFilter(selectionModel,
                backupEntryScanSettings::logMissingProfiledInclusions);

        // beforeEach runs the cancellation check ahead of every entry the filter visits, so a
        // cancel is noticed while the scan is still going.
        BooleanScanEntryVisitor decoratedFilter = BooleanScanEntryVisitor.beforeEach(
                this::checkCancellationToken,
                filter);

        return mountPointScanner
                .scan(mountPoint, decoratedFilter)
                .iterator();
    }

    private void checkCancellationToken() {
        if (cancellationToken.isCancelled()) {
            // No throws clause is declared, so this exception is unchecked and can escape from
            // inside the visitor callback, ending the scan.
            throw new EstimationInterruptedException(new BackupCancelledException(strRes, cancellationToken));
        }
    }

}
