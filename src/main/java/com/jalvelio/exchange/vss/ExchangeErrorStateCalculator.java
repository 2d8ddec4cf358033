/*
 * Rewrites the error state of every mailbox database in an Exchange model from the results
 * recorded in a VSS backup tree. calculate looks up the Exchange writer by its class id. If the
 * writer is there, errorState builds a map from database path to the backup component of each
 * writer component that has a backup component and whose metadata resolves to a database. If it is
 * missing, allOffline uses an empty map. Either map goes into a transform that leaves servers
 * untouched, keeps OFFLINE databases as they are, clears the error on databases whose component
 * reports success, and marks every other database BACKUP_FAILED.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.vss.VssErrorStateCalculator;
import com.jalvelio.exchange.model.ExchangeEntityTransform;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class ExchangeErrorStateCalculator implements VssErrorStateCalculator<ExchangeModel> {
    /**
     * Resolves component metadata to mailbox database paths when the backup tree is scanned.
     */
    private final ExchangePathSupport pathSupport;

    public ExchangeErrorStateCalculator(ExchangePathSupport pathSupport) {
        this.pathSupport = pathSupport;
    }

    @Override
    public ExchangeModel calculate(ExchangeModel inputModel, VssTreeModel backupTreeModel) {
        Optional<VssTreeWriterModel> writerOptional = backupTreeModel
                .findWriterById(ExchangeVssToolkit.WRITER_CLASS_ID);

        if (writerOptional.isPresent()) {
            return errorState(inputModel, writerOptional.get());
        } else {
            // With an empty map, no database can find a component, so every database that is not
            // already OFFLINE becomes BACKUP_FAILED.
            return allOffline(inputModel);
        }
    }

    private ExchangeModel errorState(ExchangeModel inputModel,
                                     VssTreeWriterModel writerModel) {
        Map<ExchangeMailboxDatabasePath, VssWriterComponent> databases = Maps.newHashMap();
        for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
            for (VssTreeComponentModel componentModel : instanceModel.getComponents()) {
                // Components with no backup component are never put in the map, so their databases
                // end up BACKUP_FAILED.
                if (!componentModel.getBackupComponent().isPresent())
                    continue;
                // Components below database level, such as a six-element active path, resolve to
                // empty and are skipped. A missing logical path or an unrecognised path throws
                // IllegalStateException instead.
                Optional<ExchangeMailboxDatabaseFullPath> databaseInfo = pathSupport
                        .getMailboxDatabaseFullPath(componentModel.getMetadata());
                if (!databaseInfo.isPresent())
                    continue;
                ExchangeMailboxDatabaseFullPath info = databaseInfo.get();
                // The key drops the active/passive flag. If an active and a passive component map
                // to the same database, the one visited last overwrites the other.
                databases.put(info.getDatabasePath(), componentModel
                        .getBackupComponent().get());
            }
        }

        return inputModel.transform(new ErrorStateExchangeEntityTransform(
                databases));
    }

    private ExchangeModel allOffline(ExchangeModel inputModel) {
        return inputModel
                .transform(new ErrorStateExchangeEntityTransform(Collections.<ExchangeMailboxDatabasePath, VssWriterComponent>emptyMap()));
    }

    private static class ErrorStateExchangeEntityTransform implements
            ExchangeEntityTransform {
        /**
         * Built fresh for each calculate call and only read here.
         */
        private final Map<ExchangeMailboxDatabasePath, VssWriterComponent> databases;

        ErrorStateExchangeEntityTransform(
                Map<ExchangeMailboxDatabasePath, VssWriterComponent> databases) {
            this.databases = databases;
        }

        @Override
        public ExchangeServer apply(ExchangeServer server) {
            return server;
        }

        @Override
        public Optional<ExchangeMailboxDatabase> apply(ExchangeMailboxDatabase database) {
            // Always returns a present value, so the transform never removes a database from the
            // model.
            return Optional.of(applyInternal(database));
        }

        private ExchangeMailboxDatabase applyInternal(ExchangeMailboxDatabase database) {
            // An existing OFFLINE error takes priority over any backup result.
            if (database.getError().isPresent() &&
                    database.getError().get() == ExchangeMailboxDatabase.Error.OFFLINE)
                return database;

            VssWriterComponent component =
                    databases.get(database.getPath());
            // An absent success flag counts as failure through orElse(false). Example: a component
            // with backupSucceeded empty gives BACKUP_FAILED, and one with true gives no error.
            if (component != null &&
                    component.getBackupSucceeded().orElse(false))
                return database.error(Optional.empty());
            else
                return database.error(Optional.of(ExchangeMailboxDatabase.Error.BACKUP_FAILED));
        }
    }
}
