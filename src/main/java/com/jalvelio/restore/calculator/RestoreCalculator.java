/*
 * Connects restore behaviour to the generic scan calculator pipeline. It supplies the selection
 * spec, the snapshot client and restore set, one accumulator per mount point, and the stage
 * manager that performs the restore. Writer-component handling only runs when the configuration's
 * writer selection model has inclusion roots; otherwise initialization returns early and a
 * disabled restore set is used. Accumulators created while writers are selected add status
 * trackers to a shared list. Abort and shutdown merge those trackers to set the file restore
 * status of each explicitly included component, then abort or complete the set, so accumulation
 * must come before either.
 */
package com.jalvelio.restore.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.VolumeMountPointInclusionRootsFinder;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.restore.DelegatingRestoreExecutionTracker;
import com.jalvelio.restore.PostRestoreHook;
import com.jalvelio.restore.RestoreAccumulator;
import com.jalvelio.restore.RestoreFromBackupSourceExecutionTracker;
import com.jalvelio.restore.RestoreProgress;
import com.jalvelio.restore.RestoreResult;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.restore.RestoreWriterComponentStatusTracker;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.stage.manager.factories.BooleanIndexEntryVisitorSupplierFactory;
import com.jalvelio.stage.manager.factories.RestoreManagerServiceFactory;
import com.jalvelio.vss.DisabledVssRestoreSet;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssRestoreSet;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jalvelio.vsstypes.VssFileRestoreStatus.VSS_RS_ALL;
import static com.jalvelio.vsstypes.VssFileRestoreStatus.VSS_RS_FAILED;
import static com.jalvelio.vsstypes.VssFileRestoreStatus.VSS_RS_NONE;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class RestoreCalculator
        implements Calculator<RestoreProgress, RestoreResult, RestoreAccumulator, VssRestoreSet, VssClient> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreCalculator.class);
    private final IssueHandler issueHandler;
    private final StorageSystem storageSystem;
    private final RestoreScanConfiguration configuration;
    private final BackupInfo backupInfo;
    private final Function<SelectionModel, VolumeCheck> volumeChecksFunction;
    private final boolean scanTarget;

    /**
     * These four flags are not read here; they are passed unchanged to the restore manager service
     * factory in createStageManager.
     */
    private final boolean overwrite;
    private final boolean restoreExtra;
    private final boolean restoreEmpty;
    private final boolean compareHash;

    private final SecurityServiceProvider securityServiceProvider;
    private final BackupMountPayloadInputProvider backupMountPayloadInputProvider;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final BooleanIndexEntryVisitorSupplierFactory booleanIndexEntryVisitorSupplierFactory;

    /**
     * Gains one tracker per accumulator created while writer components are selected. Only
     * abortVolumeSnapshots and shutdownVolumeSnapshots read it, taking the union of the started
     * and failed components across all trackers.
     */
    private final List<RestoreWriterComponentStatusTracker> writerComponentStatusTrackers = Lists.newArrayList();

    private final PostRestoreHook postRestoreHook;
    private final CalculatorFunctions calculatorFunctions;

    public RestoreCalculator(SecurityServiceProvider securityServiceProvider,
                             BackupInfo backupInfo,
                             IssueHandler issueHandler,
                             StorageSystem storageSystem,
                             RestoreScanConfiguration configuration,
                             Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                             boolean scanTarget,
                             boolean overwrite,
                             boolean restoreExtra,
                             boolean restoreEmpty,
                             boolean compareHash,
                             BackupMountPayloadInputProvider backupMountPayloadInputProvider,
                             CancellationToken cancellationToken,
                             StringResource strRes,
                             BooleanIndexEntryVisitorSupplierFactory booleanIndexEntryVisitorSupplierFactory,
                             PostRestoreHook postRestoreHook,
                             CalculatorFunctions calculatorFunctions) {
        // Only the security provider, backup info, payload input provider, string resource and
        // visitor supplier factory are null-checked; the other arguments are stored as given.
        this.issueHandler = issueHandler;
        this.storageSystem = storageSystem;
        this.configuration = configuration;
        this.securityServiceProvider = checkNotNull(securityServiceProvider, "securityServiceProvider");
        this.backupInfo = checkNotNull(backupInfo, "backupInfo");
        this.volumeChecksFunction = volumeChecksFunction;
        this.scanTarget = scanTarget;
        this.overwrite = overwrite;
        this.restoreExtra = restoreExtra;
        this.restoreEmpty = restoreEmpty;
        this.compareHash = compareHash;
        this.backupMountPayloadInputProvider = checkNotNull(backupMountPayloadInputProvider,
                "backupMountPayloadInputProvider");
        this.cancellationToken = cancellationToken;
        this.strRes = checkNotNull(strRes, "strRes");
        this.booleanIndexEntryVisitorSupplierFactory = checkNotNull(booleanIndexEntryVisitorSupplierFactory,
                "booleanIndexEntryVisitorSupplier");
        this.postRestoreHook = postRestoreHook;
        this.calculatorFunctions = calculatorFunctions;
    }

    @Override
    public SelectionSpec getSelectionSpec(VssClient snapshotClient, Iterable<Volume> volumes,
            CancellationToken cancellationToken) throws CalculationExecutionException, InterruptedException {
        // Uses the calculator's issue handler but the caller's cancellation token, not the one
        // held in the field.
        return this.configuration.getSelectionSpec(snapshotClient, volumes, this.issueHandler, cancellationToken);
    }

    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(VssRestoreSet vssRestoreSet,
                                                                                      Volume volume, TreePath mountPoint) {
        // A restore never redirects mount points, so every volume is read at its own mount point.
        return Optional.empty();
    }

    @Override
    public VssClient createSnapshotClient() {
        return this.configuration.getVssClientFactory().createClient(this.issueHandler);
    }

    @Override
    public void initializeVolumeSnapshots(VssClient snapshotClient)
            throws CalculationExecutionException, InterruptedException {
        // Without selected writers the client stays uninitialized; createSnapshotSet tests the
        // same condition and returns a disabled set, so the two must stay in step.
        if (!this.configuration.getWriterSelectionModel().hasInclusionRoots()) {
            return;
        }

        Optional<String> backupComponentsDocument = this.configuration.getBackupComponentsDocument();
        Set<UUID> writerClassIds = this.configuration.getSelectedWriterClassIds();

        // The configuration must hold a backup components document whenever writers are selected,
        // because get() on an empty Optional throws NoSuchElementException.
        snapshotClient.initializeForRestore(this.cancellationToken,
                backupComponentsDocument.get(), writerClassIds.toArray(new UUID[0]));

        // If cancellation arrives during initialization, the configuration checks are skipped
        // rather than run against a partly initialized client.
        if (this.cancellationToken.isCancelled()) {
            return;
        }

        this.configuration.checks(snapshotClient, this.issueHandler);
    }

    @Override
    public VssRestoreSet createSnapshotSet(SnapshotCreationData<VssClient> snapshotCreationData)
            throws CalculationExecutionException, InterruptedException {
        SelectionModel writerSelectionModel = this.configuration.getWriterSelectionModel();
        if (!writerSelectionModel.hasInclusionRoots()) {
            // Matches the early return in initializeVolumeSnapshots, so no restore set is built on
            // an uninitialized client.
            return new DisabledVssRestoreSet();
        }

        VssClient vssClient = snapshotCreationData.getSnapshotClient();
        // The configuration picks the components to restore; the client then builds the restore
        // set and uses the two resolvers for messages about added components and subcomponents.
        VssComponentRestoreSet vssComponentRestoreSet = this.configuration.getComponentRestoreSet(vssClient, issueHandler);
        return vssClient.createRestoreSet(vssComponentRestoreSet,
                this.configuration.getComponentAddedMessageResolver(),
                this.configuration.getSubcomponentAddedMessageResolver());
    }

    @Override
    public RestoreAccumulator createMountPointAccumulator(Volume volume,
            TreePath mountPointTreePath, SelectionSpec selectionSpec) {
        // Each accumulator gets its own delegating tracker, which always holds a backup-source
        // tracker keyed by the backup descriptor's type.
        DelegatingRestoreExecutionTracker executionTracker = new DelegatingRestoreExecutionTracker();
        executionTracker.add(new RestoreFromBackupSourceExecutionTracker(this.strRes, this.backupInfo.getDescriptor().getType()));
        if (this.configuration.getWriterSelectionModel().hasInclusionRoots()) {
            // This tracker only sees the per-component file selections under this mount point.
            // Keeping it in the shared list lets end-of-run code learn which components started or
            // failed here.
            RestoreWriterComponentStatusTracker tracker = new RestoreWriterComponentStatusTracker(
                    this.configuration.getPerComponentFileSelectionModels(mountPointTreePath));
            this.writerComponentStatusTrackers.add(tracker);
            executionTracker.add(tracker);
        }
        return new RestoreAccumulator(mountPointTreePath, executionTracker, this.strRes);
    }

    @Override
    public TreeEntrySystem getVolumeTreeEntrySystem(Volume volume, TreePath mount,
            Function<TreePath, TreePath> redirectionFunction) {
        return this.calculatorFunctions.getVolumeTreeEntrySystem(volume, mount, redirectionFunction, this.scanTarget);
    }

    @Override
    public Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(SelectionSpec selectionSpec,
                                                                                 Iterable<Volume> volumes) {
        VolumeMountPointInclusionRootsFinder finder = new VolumeMountPointInclusionRootsFinder(this.strRes,
                this.storageSystem.getTreePathFactory());
        // Drops any volume whose devices include the missing-mount-point device, so such volumes
        // get no mount-point roots. The source map's keys are already distinct, so toMap meets no
        // duplicate key.
        return finder.find(selectionSpec, volumes).entrySet().stream()
                .filter(e -> !Iterables.contains(e.getKey().getDevices(),
                        CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public boolean volumesHaveFatalIssues(SelectionSpec selectionSpec, Iterable<Volume> volumes) {
        // The lambda answers false for any count, so only the volume checks built from the
        // selection can report fatal issues.
        return this.calculatorFunctions.volumesHaveFatalIssues(selectionSpec, volumes, count -> false,
                volumeChecksFunction);
    }

    @Override
    public Set<Device> getDeviceSet(Iterable<Volume> volumes) {
        // No extra devices are added beyond those of the given volumes.
        return this.calculatorFunctions.getDeviceSet(volumes, Collections.emptyList());
    }

    @Override
    public AbstractStageManager<RestoreProgress, RestoreResult, RestoreAccumulator>
            createStageManager(VssRestoreSet vssRestoreSet) {
        RestoreManagerServiceFactory managerServiceFactory = this.configuration.getManagerServiceFactory();
        // The stage manager receives this calculator along with every flag and provider held here.
        return managerServiceFactory.createService(this, this.configuration, this.backupInfo, this.scanTarget,
                this.overwrite, this.restoreExtra, this.restoreEmpty, this.compareHash, this.securityServiceProvider,
                this.backupMountPayloadInputProvider, this.cancellationToken, this.storageSystem,
                this.booleanIndexEntryVisitorSupplierFactory);
    }

    @Override
    public void abortVolumeSnapshots(VssRestoreSet snapshotSet, CancellationSource cancellationSource) throws InterruptedException {
        // Merges started components across all mount points, because one component can span
        // several accumulators.
        Set<VssWriterComponentId> started = Sets.newHashSet();
        for (RestoreWriterComponentStatusTracker statusTracker : this.writerComponentStatusTrackers) {
            started.addAll(statusTracker.getStarted());
        }

        LOGGER.debug("Notify writers of an aborted restore.");
        // A component that started is marked failed, while one that never started is marked none.
        // For example, if A started and B did not, A gets VSS_RS_FAILED and B gets VSS_RS_NONE,
        // each with its issue logged.
        for (VssWriterComponentId componentId : snapshotSet.getExplicitlyIncludedComponents()) {
            if (started.contains(componentId)) {
                // The resolvers must return a message for every included component; an empty
                // Optional makes get() throw.
                logIssue(this.issueHandler, this.configuration.getComponentFailedIssueResolver().resolve(componentId).get());
                snapshotSet.setFileRestoreStatus(componentId, VSS_RS_FAILED);
            }
            else {
                this.logIssue(this.issueHandler, this.configuration.getComponentNoneIssueResolver().resolve(componentId).get());
                snapshotSet.setFileRestoreStatus(componentId, VSS_RS_NONE);
            }
        }
        // Abort runs only after every included component has a status set.
        snapshotSet.abort(cancellationSource);
    }

    @Override
    public void createPostScanCalculations(Iterable<Volume> volumes,
                                           int expectedSnapshotsCount,
                                           Map<Volume, VolumeMountsCalculation<RestoreProgress, RestoreResult>> pendingCalculations,
                                           Map<Volume, VolumeMountsCalculation<RestoreProgress, RestoreResult>> pendingEstimations)
            throws CalculationExecutionException {
        // Only the post-restore hook runs; the arguments are ignored and no calculations are added
        // to either pending map.
        this.postRestoreHook.run();
    }

    @Override
    public void shutdownVolumeSnapshots(VssClient vssClient, VssRestoreSet snapshotSet,
            CancellationToken cancellationToken) {

        Set<VssWriterComponentId> started = Sets.newHashSet();
        Set<VssWriterComponentId> failures = Sets.newHashSet();
        for (RestoreWriterComponentStatusTracker statusTracker : this.writerComponentStatusTrackers) {
            started.addAll(statusTracker.getStarted());
            failures.addAll(statusTracker.getFailures());
        }

        for (VssWriterComponentId componentId : snapshotSet.getExplicitlyIncludedComponents()) {
            // Every explicitly included component must have been started by some accumulator.
            // Otherwise an IllegalStateException is thrown before any later component is processed
            // and before done is called.
            checkState(started.contains(componentId), "component '%s' was not processed", componentId);
            // A component succeeds when no tracker reported it as failed. For example, with
            // started {A, B} and failures {B}, A is logged at info and gets VSS_RS_ALL, while B is
            // logged as an issue and gets VSS_RS_FAILED.
            boolean succeeded = !failures.contains(componentId);
            if (succeeded) {
                LOGGER.info(this.configuration.getComponentSuccessMessageResolver().resolve(componentId).get());
                snapshotSet.setFileRestoreStatus(componentId, VSS_RS_ALL);
            }
            else {
                this.logIssue(this.issueHandler, this.configuration.getComponentFailedIssueResolver().resolve(componentId).get());
                snapshotSet.setFileRestoreStatus(componentId, VSS_RS_FAILED);
            }
        }
        // Done is called only after all statuses are set, using the caller's cancellation token.
        snapshotSet.done(cancellationToken);
    }

    @Override
    public Iterable<Volume> listVolumes(StorageSystem storageSystem) {
        // The storage-system argument is ignored; the target volumes come from the restore
        // location policy applied to the backup info.
        return this.configuration.getRestoreLocationPolicy().listVolumeTargets(this.backupInfo);
    }

    /**
     * Sends the issue to the handler and also writes its formatted text to the log at error level;
     * every caller passes this calculator's own handler.
     */
    private void logIssue(IssueHandler issueHandler, Issue issue) {
        issueHandler.handle(issue);
        LOGGER.error(issue.format(strRes));
    }
}
