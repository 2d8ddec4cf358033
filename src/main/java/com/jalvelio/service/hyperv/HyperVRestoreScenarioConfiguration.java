/*
 * Supplies the Hyper-V part of a VSS restore: the writer to restore, the translation of the stored
 * Hyper-V selection into VSS selection, offline detection and the message keys reported for each
 * component outcome. configure loads the backup model, keeps its selected entities, calculates
 * their error states against the backup's VSS tree and applies filterErrors before
 * HyperVSelectionToVssSelection writes into the two editors it receives. Each resolver getter
 * builds new resolvers on every call: one for the host component and one for virtual machines.
 * These are wrapped in a Hyper-V resolver that uses the path support, and all are limited to the
 * single writer class id. HyperVRestoreService builds instances through the package-private
 * constructor, with the backup model already carrying the restore selection.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.BasicVssComponentIdMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.dto.hyperv.HyperVBackupModel;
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

public class HyperVRestoreScenarioConfiguration implements VssRestoreScenarioConfiguration {
    private final StringResource strRes;
    private final HyperVModelIO modelIO;
    private final HyperVPathSupport pathSupport;
    private final HyperVVssToolkit vssToolkit;
    private final HyperVErrorStateCalculator errorStateCalculator;
    private final HyperVBackupModel backupModel;
    private final BackupInfo backupInfo;

    HyperVRestoreScenarioConfiguration(StringResource strRes,
                                       HyperVModelIO modelIO,
                                       HyperVPathSupport pathSupport,
                                       HyperVVssToolkit vssToolkit,
                                       HyperVErrorStateCalculator errorStateCalculator,
                                       HyperVBackupModel backupModel,
                                       BackupInfo backupInfo) {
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
        // The order matters: filterSelected narrows the loaded model before error states are
        // calculated against the backup's VSS tree, and filterErrors runs on that result, so the
        // converter only sees what survived both steps.
        HyperVModel domainModel = errorStateCalculator.calculate(modelIO.load(backupModel).filterSelected(), backupInfo.getVssTreeModel())
                .filterErrors();
        HyperVSelectionToVssSelection converter = new HyperVSelectionToVssSelection(domainModel);
        // The converter writes the same decisions into both editors, except for offline virtual
        // machines; the second editor is the one with the last-modified optimization disabled.
        converter.configure(vssSelectionModelEditor, vssDisabledLastModifiedOptimizationEditor);
    }

    @Override
    public Set<UUID> getSelectedWriterClassIds() {
        // Every resolver below reuses this one-element set, so their messages and issues apply
        // only to components of this writer.
        return ImmutableSet.of(HyperVVssToolkit.WRITER_CLASS_ID);
    }

    @Override
    public VssOfflineEntityDetector getOfflineEntityDetector() {
        return new HyperVOfflineEntityDetectorForRestore(pathSupport, vssToolkit);
    }

    @Override
    public VssComponentMessageResolver getComponentAddedMessageResolver() {
        // The first inner resolver carries the host component key and the second the virtual
        // machine key; the Hyper-V resolver uses the path support to tell which of the two a
        // component is.
        return new HyperVComponentMessageResolver(pathSupport,
                new BasicVssComponentIdMessageResolver(strRes, getSelectedWriterClassIds(), "hyperv.host.component.0.restore.added"),
                new BasicVssComponentIdMessageResolver(strRes, getSelectedWriterClassIds(), "hyperv.virtual.machine.0.restore.added"));
    }

    @Override
    public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
        // Hyper-V restore reports no per-subcomponent messages.
        return VssSubcomponentMessageResolver.empty();
    }

    @Override
    public VssComponentMessageResolver getComponentSuccessMessageResolver() {
        return new HyperVComponentMessageResolver(pathSupport,
                new BasicVssComponentIdMessageResolver(strRes, getSelectedWriterClassIds(), "hyperv.host.component.0.restore.succeeded"),
                new BasicVssComponentIdMessageResolver(strRes, getSelectedWriterClassIds(), "hyperv.virtual.machine.0.restore.succeeded"));
    }

    @Override
    public VssComponentIssueResolver getComponentFailedMessageResolver() {
        // Issue resolvers take no string resource, unlike the message resolvers above; they carry
        // only the writer ids and the key.
        return new HyperVComponentIssueResolver(pathSupport,
                new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "hyperv.host.component.0.restore.failed"),
                new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "hyperv.virtual.machine.0.restore.failed"));
    }

    @Override
    public VssComponentIssueResolver getComponentNoneMessageResolver() {
        // Same shape as the failure resolver, but with the keys for components that had no restore
        // outcome.
        return new HyperVComponentIssueResolver(pathSupport,
                new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "hyperv.host.component.0.restore.none"),
                new BasicVssComponentIssueResolver(getSelectedWriterClassIds(), "hyperv.virtual.machine.0.restore.none"));
    }
}
