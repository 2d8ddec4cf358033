/*
 * Prepares one system-state restore. `configure` loads the backed-up model, narrows it to the
 * user's selection, computes error state against the backup's VSS tree, and copies the resulting
 * component selection into the VSS selection editors. The getters that follow hand out resolvers,
 * detectors and factories built from the state `configure` stored, so `configure` must run before
 * any of them. The location policy factory gathers a selection model from each component's last
 * online backup. The post-restore hook records a new restore id, queues items for restore at
 * reboot and commits the per-restore registry under that same id.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.BasicVssComponentCaptionMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.common.vss.BasicVssSubcomponentCaptionMessageResolver;
import com.jalvelio.restore.InterimMountOutputRestoreLocationResolver;
import com.jalvelio.restore.PostRestoreHook;
import com.jalvelio.restore.SystemStateRestoreLocationPolicy;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.restore.RestoreLocationPolicyFactory;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import lombok.val;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class SystemStateRestoreScenarioConfiguration implements VssRestoreScenarioConfiguration {

    private final StringResource strRes;
    private final FileService fileService;
    private final SystemStatePathSupport pathSupport;
    private final SystemStateVssToolkit vssToolkit;
    private final SystemStateModelIO modelIO;
    private final SystemStateErrorStateCalculator errorStateCalculator;

    /**
     * Per-restore inputs: the backup model, the selection model and the registry are built for
     * this one restore by the factory's `createRestoreConfiguration`.
     */
    private final SystemStateBackupModel backupModel;
    private final BasicSelectionModel selectionModel;
    private final BackupInfo backupInfo;
    private final InterimMountOutputRestoreLocationResolver restoreLocationResolver;
    private final SystemStateLastRestoreIdService lastRestoreIdService;
    private final SystemStateRestoreRegistryService.PerRestore restoreRegistryService;

    /**
     * Set only by `configure` and null until then, so every getter that reads these fields depends
     * on `configure` having run.
     */
    private VssTreeModel vssTreeModel;
    private List<Writer> selectedWriters;
    private Set<UUID> selectedWriterIds;
    private SystemStateModel domainModel;
    private RestoreLocationPolicyFactory restoreLocationPolicyFactory;

    /**
     * Package-private; instances are created through
     * `SystemStateRestoreServiceFactory.Impl.createRestoreConfiguration`.
     */
    SystemStateRestoreScenarioConfiguration(
            StringResource strRes, FileService fileService,
            SystemStatePathSupport pathSupport, SystemStateVssToolkit vssToolkit,
            SystemStateModelIO modelIO, SystemStateErrorStateCalculator errorStateCalculator,
            SystemStateBackupModel backupModel, BasicSelectionModel selectionModel, BackupInfo backupInfo,
            InterimMountOutputRestoreLocationResolver restoreLocationResolver,
            SystemStateLastRestoreIdService lastRestoreIdService,
            SystemStateRestoreRegistryService.PerRestore restoreRegistryService
    ) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.modelIO = modelIO;
        this.errorStateCalculator = errorStateCalculator;

        this.backupModel = backupModel;
        this.selectionModel = selectionModel;
        this.backupInfo = backupInfo;
        this.restoreLocationResolver = restoreLocationResolver;
        this.lastRestoreIdService = lastRestoreIdService;
        this.restoreRegistryService = restoreRegistryService;
    }

    @Override
    public void configure(IssueHandler issueHandler,
            BasicLayeredSelectionModelEditor vssSelectionModelForRestore,
            LayeredSelectionModelEditor disabledLastModifiedOptimizationEditor) throws IOException {

        // The loaded model is narrowed by the user's selection, so `selectedWriters` below holds
        // only the writers left after filtering.
        val model = modelIO.load(backupModel).filterSelected(selectionModel);
        this.vssTreeModel = backupInfo.getVssTreeModel();
        this.selectedWriters = model.getWriters();
        // Collected into a set, so several writer instances with the same class id yield a single
        // entry.
        this.selectedWriterIds = selectedWriters.stream().map(Writer::getClassId).collect(Collectors.toSet());
        // The model with its error state computed against the backup's tree, not the raw filtered
        // model, drives both the selection conversion and the location policy.
        this.domainModel = errorStateCalculator.calculate(model, vssTreeModel);

        val converter = new SystemStateSelectionToVssSelection();
        // The converter writes the same include and exclude rules into both editors.
        converter.configure(domainModel, vssSelectionModelForRestore, disabledLastModifiedOptimizationEditor);

        // Built last, after `domainModel` is assigned; the lambda reads `domainModel` only when
        // the factory is invoked.
        this.restoreLocationPolicyFactory = createRestoreLocationPolicyFactory();
    }

    @Override
    public RestoreLocationPolicyFactory getRestoreLocationPolicyFactory() {
        return this.restoreLocationPolicyFactory;
    }

    private RestoreLocationPolicyFactory createRestoreLocationPolicyFactory() {
        return (storageSystem, accountId, restoreDate, restoreAtRebootItemTrackerFactory) -> {
            // Keeps the ordering rule explicit: the policy needs the domain model that `configure`
            // computes.
            Preconditions.checkState(domainModel != null, "domain model not yet initialized");
            val selectionModels = Lists.<SelectionModel>newArrayList();
            // Components with no last online backup add nothing, so the policy can receive an
            // empty list.
            for (val writer : domainModel.getWriters()) {
                for (val component : writer.getComponents()) {
                    component.getLastOnlineBackup()
                            .map(state -> state.getSelectionModel())
                            .ifPresent(selectionModels::add);
                }
            }
            return new SystemStateRestoreLocationPolicy(
                    fileService, storageSystem, accountId, restoreDate,
                    selectionModels,
                    restoreAtRebootItemTrackerFactory,
                    restoreLocationResolver, restoreRegistryService
            );
        };
    }

    @Override
    public PostRestoreHook.Factory getPostRestoreHookFactory() {
        // Two levels: the factory takes the status text and the tracker and returns the hook,
        // which takes no arguments.
        return (statusText, restoreAtRebootItemTracker) -> () -> {
            try {
                // A fresh id is generated on each run. It is stored as the last restore id before
                // items are queued, and the same id is passed to `commit`, so the two always
                // match.
                UUID restoreId = UUID.randomUUID();
                lastRestoreIdService.setLastRestoreId(restoreId);
                statusText.set(StatusLevel.INFO, strRes.format("restore.preparing.for.reboot"));
                restoreAtRebootItemTracker.queueItemsForRestore();
                restoreRegistryService.commit(restoreId);
            } catch (IOException ex) {
                throw new CalculationExecutionException(ex);
            } finally {
                statusText.clear();
            }
        };
    }

    @Override
    public Set<UUID> getSelectedWriterClassIds() {
        // Null until `configure` has run.
        return selectedWriterIds;
    }

    @Override
    public VssOfflineEntityDetector getOfflineEntityDetector() {
        // Each call builds a new detector from the selected writers and the backup's tree.
        return new SystemStateOfflineEntityDetectorForRestore(pathSupport, vssToolkit, selectedWriters, vssTreeModel);
    }

    @Override
    public VssComponentMessageResolver getComponentAddedMessageResolver() {
        // Each resolver gets the selected writer id set and a message key; the component-added and
        // subcomponent-added resolvers share one key.
        return new BasicVssComponentCaptionMessageResolver(
                strRes, getSelectedWriterClassIds(), "system.state.component.0.restore.added");
    }

    @Override
    public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
        return new BasicVssSubcomponentCaptionMessageResolver(
                strRes, getSelectedWriterClassIds(), "system.state.component.0.restore.added");
    }

    @Override
    public VssComponentMessageResolver getComponentSuccessMessageResolver() {
        return new BasicVssComponentCaptionMessageResolver(
                strRes, getSelectedWriterClassIds(), "system.state.component.0.restore.succeeded");
    }

    @Override
    public VssComponentIssueResolver getComponentFailedMessageResolver() {
        return new BasicVssComponentIssueResolver(
                getSelectedWriterClassIds(), "system.state.exchange.component.0.restore.failed");
    }

    @Override
    public VssComponentIssueResolver getComponentNoneMessageResolver() {
        return new BasicVssComponentIssueResolver(
                getSelectedWriterClassIds(), "system.state.component.0.restore.none");
    }

}
