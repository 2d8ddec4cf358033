/*
 * Supplies the Exchange-specific parts of a VSS restore: the selected writer, offline-entity
 * detection, and the message resolvers for component outcomes. configure loads the Exchange model
 * stored with the backup, keeps the selected entries, recomputes error states against the backup's
 * VSS tree, drops entries with errors, and turns what remains into VSS selections on the given
 * editors. Each resolver is built fresh on every call from the string resource, the single writer
 * class id and a message key.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.BasicVssComponentCaptionMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.common.vss.BasicVssSubcomponentCaptionMessageResolver;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.selection.ExchangeSelectionToVssSelection;
import com.jalvelio.exchange.vss.ExchangeErrorStateCalculator;
import com.jalvelio.exchange.vss.ExchangeOfflineEntityDetectorForRestore;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

class ExchangeRestoreScenarioConfiguration implements VssRestoreScenarioConfiguration {

    private final StringResource strRes;
    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;
    private final ExchangeModelIO modelIO;
    private final ExchangeErrorStateCalculator errorStateCalculator;
    /**
     * Carries the transfer model, including the restore-time selection that ExchangeRestoreService
     * put into it, for configure to load.
     */
    private final ExchangeBackupModel backupModel;
    private final BackupInfo backupInfo;

    ExchangeRestoreScenarioConfiguration(StringResource strRes, ExchangePathSupport pathSupport, ExchangeVssToolkit vssToolkit, ExchangeModelIO modelIO, ExchangeErrorStateCalculator errorStateCalculator, ExchangeBackupModel backupModel, BackupInfo backupInfo) {
        this.strRes = strRes;
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.modelIO = modelIO;
        this.errorStateCalculator = errorStateCalculator;
        this.backupModel = backupModel;
        this.backupInfo = backupInfo;
    }

    @Override
    public void configure(IssueHandler issueHandler, BasicLayeredSelectionModelEditor vssSelectionModelEditor, LayeredSelectionModelEditor vssDisabledLastModifiedOptimizationEditor) throws IOException {
        // Order matters: filterSelected runs before the error calculation against the backup's VSS
        // tree, and filterErrors runs after it, so the converter sees only selected entries
        // without errors.
        ExchangeModel domainModel = errorStateCalculator.calculate(
                modelIO.load(backupModel).filterSelected(), backupInfo.getVssTreeModel()
        ).filterErrors();
        ExchangeSelectionToVssSelection converter = new ExchangeSelectionToVssSelection(domainModel);
        // The converter fills both editors passed in, using the filtered model.
        converter.configure(vssSelectionModelEditor, vssDisabledLastModifiedOptimizationEditor);
    }

    @Override
    public Set<UUID> getSelectedWriterClassIds() {
        // Exactly one writer class id, and every resolver below is scoped to this set.
        return ImmutableSet.of(ExchangeVssToolkit.WRITER_CLASS_ID);
    }

    @Override
    public VssOfflineEntityDetector getOfflineEntityDetector() {
        // A new detector on every call, sharing this configuration's path support and toolkit.
        return new ExchangeOfflineEntityDetectorForRestore(pathSupport, vssToolkit);
    }

    @Override
    public VssComponentMessageResolver getComponentAddedMessageResolver() {
        // The caption resolvers take the string resource together with the writer ids and a
        // message key.
        return new BasicVssComponentCaptionMessageResolver(strRes, getSelectedWriterClassIds(), "exchange.component.0.restore.added");
    }

    @Override
    public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
        return new BasicVssSubcomponentCaptionMessageResolver(strRes,
                getSelectedWriterClassIds(), "exchange.subcomponent.0.restore.added");
    }

    @Override
    public VssComponentMessageResolver getComponentSuccessMessageResolver() {
        return new BasicVssComponentCaptionMessageResolver(strRes, getSelectedWriterClassIds(), "exchange.component.0.restore.succeeded");
    }

    @Override
    public VssComponentIssueResolver getComponentFailedMessageResolver() {
        // The failure and none outcomes use issue resolvers, which take only the writer ids and a
        // key, with no string resource.
        return new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "exchange.component.0.restore.failed");
    }

    @Override
    public VssComponentIssueResolver getComponentNoneMessageResolver() {
        return new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "exchange.component.0.restore.none");
    }

}
