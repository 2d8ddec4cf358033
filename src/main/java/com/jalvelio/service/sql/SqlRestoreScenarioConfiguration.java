/*
 * Supplies the SQL-specific settings for a VSS-based restore: which writer is used, how offline
 * entities are detected, how the restore selection is built and which messages report each
 * component's outcome. configure does the main work. It loads the backed-up SQL model filtered by
 * the given selection, recomputes error states against the backup's VSS tree, and lets
 * SqlSelectionToVssSelection turn the result into the VSS selection editors. Every message
 * resolver here is scoped to the one SQL writer class id.
 */
package com.jalvelio.service.sql;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.BasicVssComponentIdMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.sql.SqlErrorStateCalculator;
import com.jalvelio.sql.SqlInfo;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlOfflineEntityDetectorForRestore;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlSelectionToVssSelection;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

class SqlRestoreScenarioConfiguration implements VssRestoreScenarioConfiguration {

    private final SqlPathSupport sqlPathSupport;
    private final SqlModelHelper sqlModelHelper;
    private final SqlBackupModel backupModel;
    private final SqlErrorStateCalculator errorStateCalculator;
    private final SelectionModel selectionModel;
    private final StringResource strRes;
    private final BackupInfo backupInfo;

    SqlRestoreScenarioConfiguration(
            final SqlPathSupport sqlPathSupport,
            final SqlModelHelper sqlModelHelper,
            final SqlBackupModel backupModel,
            final SelectionModel selectionModel,
            final StringResource strRes,
            final BackupInfo backupInfo,
            final SqlErrorStateCalculator errorStateCalculator) {
        this.sqlPathSupport = sqlPathSupport;
        this.sqlModelHelper = sqlModelHelper;
        this.backupModel = backupModel;
        this.selectionModel = selectionModel;
        this.strRes = strRes;
        this.backupInfo = backupInfo;
        this.errorStateCalculator = errorStateCalculator;
    }

    /**
     * Returns a new detector on every call, built from the path support alone.
     */
    @Override
    public VssOfflineEntityDetector getOfflineEntityDetector() {
        return new SqlOfflineEntityDetectorForRestore(sqlPathSupport);
    }

    @Override
    public void configure(IssueHandler issueHandler,
                          BasicLayeredSelectionModelEditor vssSelectionModelForRestore,
                          LayeredSelectionModelEditor vssOptimizationLayerEditor) throws IOException {
        // Filtering happens before error calculation, so error states are computed only for the
        // selected part of the backup.
        final SqlModel inputModel = sqlModelHelper.loadAndFilter(backupModel, selectionModel);
        // Error states are judged against the VSS tree model taken from backupInfo.
        final SqlModel outputModel = errorStateCalculator.calculate(inputModel, backupInfo.getVssTreeModel());
        final SqlSelectionToVssSelection converter = new SqlSelectionToVssSelection(sqlPathSupport, strRes, outputModel, false, true);
        converter.configure(issueHandler, vssSelectionModelForRestore, vssOptimizationLayerEditor);
    }

    @Override
    public Set<UUID> getSelectedWriterClassIds() {
        // A one-element set holding the SQL writer class id; each resolver below calls this
        // method, so all of them target the same writer.
        return Collections.singleton(SqlInfo.SQL_WRITER_CLASS_ID);
    }

    @Override
    public VssComponentMessageResolver getComponentAddedMessageResolver() {
        // The added and success resolvers format their messages through strRes with their own
        // keys, while the failed and none resolvers below get only the writer ids and a key.
        return new BasicVssComponentIdMessageResolver(strRes, getSelectedWriterClassIds(), "sql.database.0.restore.added");
    }

    @Override
    public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
        // SQL restores produce no per-subcomponent added message.
        return VssSubcomponentMessageResolver.empty();
    }

    @Override
    public VssComponentMessageResolver getComponentSuccessMessageResolver() {
        return new BasicVssComponentIdMessageResolver(strRes, getSelectedWriterClassIds(), "sql.database.0.restore.succeeded");
    }

    @Override
    public VssComponentIssueResolver getComponentFailedMessageResolver() {

        return new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "sql.database.0.restore.failed");
    }

    @Override
    public VssComponentIssueResolver getComponentNoneMessageResolver() {
        return new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "sql.database.0.restore.none");
    }
}
