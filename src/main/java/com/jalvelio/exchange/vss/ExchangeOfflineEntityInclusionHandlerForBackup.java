/*
 * Picks the selection model each offline database carries into the backup and writes it into the
 * shared offlineModels map under the database's VSS path. A missing writer is handled as every one
 * of its databases being offline. For each database, a removal by the retention policy gives
 * EMPTY. Otherwise the selection from the database's last online backup in the previous backup
 * model is used, and EMPTY when none exists.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Map;
import java.util.Optional;

class ExchangeOfflineEntityInclusionHandlerForBackup implements ExchangeOfflineEntityHandler {

    private final ExchangeOfflineRetentionPolicy retentionPolicy;
    private final Optional<ExchangeModel> lastBackupModel;
    /**
     * Owned by the detector. A later put for the same VSS path replaces the earlier one.
     */
    private final Map<TreePath, InclusionModel> offlineModels;

    ExchangeOfflineEntityInclusionHandlerForBackup(
            ExchangeOfflineRetentionPolicy retentionPolicy,
            Optional<ExchangeModel> lastBackupModel,
            Map<TreePath, InclusionModel> offlineModels) {
        this.retentionPolicy = retentionPolicy;
        this.lastBackupModel = lastBackupModel;
        this.offlineModels = offlineModels;
    }

    @Override
    public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> databaseFullPaths) {
        for (ExchangeMailboxDatabaseFullPath databaseFullPath :
                databaseFullPaths) {
            offlineMailboxDatabase(databaseFullPath);
        }
    }

    @Override
    public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath databaseFullPath) {
        // The retention decision wins over any earlier backup selection.
        if (retentionPolicy.remove(databaseFullPath.getDatabasePath())) {
            offlineModels.put(databaseFullPath.getVssPath(), BasicSelectionModel.EMPTY);
            return;
        }
        Optional<ExchangeMailboxDatabase.OnlineState> backupSelection =
                findDatabaseBackupSelectionForPath(databaseFullPath.getDatabasePath());
        if (backupSelection.isPresent()) {
            // Reuses the selection model recorded at the database's last online backup.
            offlineModels.put(databaseFullPath.getVssPath(), backupSelection.get().getSelectionModel());
        } else {
            offlineModels.put(databaseFullPath.getVssPath(), BasicSelectionModel.EMPTY);
        }
    }

    private Optional<ExchangeMailboxDatabase.OnlineState> findDatabaseBackupSelectionForPath(
            ExchangeMailboxDatabasePath databasePath) {
        // No previous backup model means no earlier selection to reuse.
        if (!lastBackupModel.isPresent()) {
            return Optional.empty();
        }
        Optional<ExchangeMailboxDatabase> database =
                lastBackupModel.get().findForPath(databasePath);
        // Example: the database is found in the last backup model but has no last online backup,
        // so the result is empty and EMPTY gets stored.
        return database.isPresent() ? database.get().getLastOnlineBackup() : Optional.empty();
    }
}
