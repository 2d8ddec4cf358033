/*
 * Builds the execution plan for a streaming backup. For each mount point, prepareExecutionStages
 * creates an estimation (pre-scan) calculation and a processing calculation that share one
 * accumulator, and files them into two per-volume maps. createExecutionStages then wraps those two
 * maps, and a shared result map, into three stages in a fixed order: estimation, interpretation of
 * the estimation results, and processing. The two maps are the state shared between the methods.
 * prepareExecutionStages fills them, and createExecutionStages hands those same map objects to the
 * estimation and processing stages.
 */
package com.jalvelio.stage.manager;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMountReader;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.backup.CbtVolumeMountPoint;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.MountPointBackupOutputControl;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.MountPointInclusionRootBackupCalculation;
import com.jalvelio.backup.MountPointPayloadWriterFactory;
import com.jalvelio.backup.PayloadProducerFactory;
import com.jalvelio.backup.PayloadWriterFactory;
import com.jalvelio.backup.PreviousBackupMount;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.SmokeSignalsAccumulatorFactory;
import com.jalvelio.backup.UploadIndexManagerService;
import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.estimation.PayloadChannelMissingEntryClassifierFactory;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.StreamAccumulatorChangeEventVisitor;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.scan.CalculationService;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.ExecutionStage;
import com.jalvelio.stage.InterpretEstimationResultsExecutionStage;
import com.jalvelio.stage.MountPointExecutionStage;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class StreamBackupStageManager extends AbstractBackupStageManager {

    private final StringResource strRes;
    private final BackupAnalysis analysis;
    private final Account account;
    private final IssueHandler issueHandler;
    private final ByteSizeFormatter byteSizeFormatter;
    private final PreviousBackupMountFactory previousBackupMountFactory;
    private final MountPointBackupMountOutputControlFactory mountPointOutputFactory;
    private final Optional<BackupInfo> lastBackupInfo;
    private final SecurityServiceProvider securityServiceProvider;
    private final CancellationToken cancellationToken;
    private final BackupStageManagerScanConfiguration configuration;
    private final CbtSupplierService cbtSupplierService;
    private final boolean localCopyEnable;
    private final BackupStageManagerFactory.VssMountSnapshotSupplier currentBackupVssSnapshotIdSupplier;
    private final ExtraDataKeyFilter extraDataKeyFilter;
    private final UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkSelectionEvaluateFactory;
    /**
     * Pre-scan calculations keyed by volume. prepareExecutionStages fills it through
     * addCalculation, and createExecutionStages gives it to the ESTIMATION stage.
     */
    private final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> estimationStage = Maps.newHashMap();
    /**
     * Processing calculations keyed by volume. They are filed alongside the estimation
     * calculations for the same mount points and given to the PROCESSING stage.
     */
    private final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> processingStage = Maps.newHashMap();

    /**
     * Several arguments go only to the superclass: backupExtraMode, backupCalculatorUtils,
     * fileService, backupLocationFactory, hardLinkSupport, backupEntryScanSettings,
     * backupDateInSeconds, openFileHandles and exclusiveWriteAccessCheck. Others are kept only in
     * this class: analysis, account, issueHandler, byteSizeFormatter, cbtSupplierService,
     * localCopyEnable, the VSS snapshot supplier, extraDataKeyFilter and the unselected-link
     * evaluator factory. The rest go to both.
     */
    public StreamBackupStageManager(TelemetrySession telemetrySession,
                                    TreeWalkerFactory treeWalkerFactory,
                                    StringResource strRes,
                                    BackupAnalysis analysis,
                                    Account account,
                                    IssueHandler issueHandler,
                                    ByteSizeFormatter byteSizeFormatter,
                                    PreviousBackupMountFactory previousBackupMountFactory,
                                    MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                                    Optional<BackupInfo> lastBackupInfo,
                                    SecurityServiceProvider securityServiceProvider,
                                    CancellationToken cancellationToken,
                                    BackupStageManagerScanConfiguration configuration,
                                    BackupExtraMode backupExtraMode,
                                    BackupCalculatorUtils backupCalculatorUtils,
                                    FileService fileService,
                                    CbtSupplierService cbtSupplierService,
                                    BackupLocationFactory backupLocationFactory,
                                    HardLinkSupport hardLinkSupport,
                                    BackupEntryScanSettings backupEntryScanSettings,
                                    long backupDateInSeconds,
                                    boolean localCopyEnable,
                                    OpenFileHandles openFileHandles, ExclusiveWriteAccessCheck exclusiveWriteAccessCheck,
                                    BackupStageManagerFactory.VssMountSnapshotSupplier currentBackupVssSnapshotIdSupplier,
                                    ExtraDataKeyFilter extraDataKeyFilter, UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkSelectionEvaluateFactory) {
        super(telemetrySession, treeWalkerFactory, strRes, previousBackupMountFactory, mountPointOutputFactory, lastBackupInfo, securityServiceProvider, cancellationToken, backupExtraMode, configuration, backupCalculatorUtils, fileService, backupLocationFactory, hardLinkSupport, backupEntryScanSettings, backupDateInSeconds, openFileHandles, exclusiveWriteAccessCheck);
        this.strRes = strRes;
        this.analysis = analysis;
        this.account = account;
        this.issueHandler = issueHandler;
        this.byteSizeFormatter = byteSizeFormatter;
        this.previousBackupMountFactory = previousBackupMountFactory;
        this.mountPointOutputFactory = mountPointOutputFactory;
        this.lastBackupInfo = lastBackupInfo;
        this.securityServiceProvider = securityServiceProvider;
        this.cancellationToken = cancellationToken;
        this.configuration = configuration;
        this.cbtSupplierService = cbtSupplierService;
        this.localCopyEnable = localCopyEnable;
        this.currentBackupVssSnapshotIdSupplier = currentBackupVssSnapshotIdSupplier;
        this.extraDataKeyFilter = extraDataKeyFilter;
        this.unselectedLinkSelectionEvaluateFactory = unselectedLinkSelectionEvaluateFactory;
    }

    /**
     * Handles one mount point. It builds two calculations that share the same accumulator and
     * indexCustomizer, and registers the estimation calculation before the processing one, each
     * under the same volume key.
     */
    @Override
    protected void prepareExecutionStages(ProgressTracker<BackupProgress> liveProgressTracker,
                                          Volume volume,
                                          MountPointDescriptor mountPointDescriptor,
                                          TreeEntrySystem entrySystem,
                                          SelectionSpec selectionSpec,
                                          DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
                                          VssComponentCheck itemChecks,
                                          BackupAccumulator accumulator,
                                          IndexCustomizer indexCustomizer,
                                          Function<TreePath, TreePath> redirectionFunction) {
        // Display name for the mount point: its path elements joined with the platform separator.
        // If the joined string is empty, it falls back to File.separator, for example "/" on
        // Unix-like systems and "\" on Windows. The full path is computed a second time when it is
        // not empty.
        String mountPointFullPath = mountPointDescriptor.getPath()
                                                        .getFullPath(Joiner.on(File.separatorChar))
                                                        .isEmpty() ? File.separator :
                mountPointDescriptor.getPath().getFullPath(Joiner.on(File.separatorChar));
        // The pre-scan calculation comes from the inherited createPreScanCalculation. Unlike
        // processing, it receives no itemChecks, redirection function or display path.
        MountPointCalculation<BackupProgress, BackupResult>
                estimation = createPreScanCalculation(volume,
                                                      mountPointDescriptor,
                                                      entrySystem,
                                                      selectionSpec,
                                                      disabledUnchangedOptimizationCheck,
                                                      accumulator,
                                                      indexCustomizer);
        addCalculation(volume, estimation, estimationStage, liveProgressTracker);
        MountPointCalculation<BackupProgress, BackupResult>
                processing = createMountPointCalculation(volume,
                                                         mountPointDescriptor,
                                                         itemChecks,
                                                         accumulator,
                                                         indexCustomizer,
                                                         redirectionFunction,
                                                         mountPointFullPath,
                                                         selectionSpec);
        // Registered after the estimation calculation. Both calculations for this mount point
        // therefore sit under the same volume key in their respective maps.
        addCalculation(volume, processing, processingStage, liveProgressTracker);
    }

    /**
     * Assembles the processing calculation for one mount point. It ties together the previous
     * backup of the same path, an output opened for the current and previous mount ids, a payload
     * producer and writer bound to the shared accumulator, and a change-block-tracking tracker for
     * this volume and mount point.
     */
    private MountPointInclusionRootBackupCalculation createMountPointCalculation(Volume volume,
                                                                                 MountPointDescriptor mountPointDescriptor,
                                                                                 VssComponentCheck itemChecks,
                                                                                 BackupAccumulator accumulator,
                                                                                 IndexCustomizer indexCustomizer,
                                                                                 Function<TreePath, TreePath> redirectionFunction,
                                                                                 String mountPointFullPath, SelectionSpec selectionSpec) {
        // The mount point path must have at least one element. An empty path makes Guava throw
        // IllegalArgumentException before any output is opened.
        Preconditions.checkArgument(mountPointDescriptor.getPath()
                                                        .getElementCount() >= 1);
        // The accumulator's mount id identifies this mount in the current backup. It is paired
        // below with the previous backup's mount id when the output is opened.
        UUID mountId = accumulator.getMountId();
        accumulator.setMountType(mountPointDescriptor.getType());
        final MountInput mountInput = volume.getMountInput(mountPointDescriptor.getPath());
        // Looks up the previous backup of this exact mount path from lastBackupInfo. It supplies
        // missing entries from the volume and reports through the shared accumulator. The same
        // previousBackupMount object then feeds the output, the payload producer and the
        // list-index reader factory.
        PreviousBackupMount previousBackupMount = previousBackupMountFactory
                .createBackupMount(lastBackupInfo,
                                   Optional.of(mountPointDescriptor.getPath()),
                                   BackupCalculatorFunctions.createMissingEntrySupplier(volume),
                                   accumulator,
                                   telemetrySession);
        // Opens the output for this mount, linking the new mount id to the previous one. The two
        // string literals are passed through unchanged.
        MountPointBackupOutputControl mountPointBackupOutput = mountPointOutputFactory.openOutput(mountPointDescriptor,
                                                                                                  mountId,
                                                                                                  previousBackupMount
                                                                                                          .getMountId(),
                                                                                                  ".pre",
                                                                                                  "",
                                                                                                  telemetrySession);
        // Each mount point gets its own smoke-signals factory and payload writer factory. The
        // writer factory is bound to this mount's accumulator and the shared cancellation token.
        SmokeSignalsAccumulatorFactory smokeSignalsAccumulatorFactory = new SmokeSignalsAccumulatorFactory();
        final UUID accountId = configuration.getAccountId();
        MountPointPayloadWriterFactory mountPointPayloadWriterFactory = new PayloadWriterFactory(accumulator,
                                                                                                 cancellationToken);
        // Both messages embed the display path computed by the caller. The starting message also
        // names the telemetry operation, which startOperation opens while this calculation is
        // constructed, that is, during prepareExecutionStages rather than when processing runs.
        String startingLogDescriptionKey = strRes.format("ui.backup.started.transfer", mountPointFullPath);
        String completedLogDescriptionKey = strRes.format("ui.backup.completed.transfer", mountPointFullPath);
        // Wraps the volume and mount point so that cbtSupplierService.forVolume can return the
        // change-block-tracking tracker for this mount.
        final CbtSupplierService.Tracker.VolumeMountPoint cbtVolumeMountPoint = new CbtVolumeMountPoint(volume, mountPointDescriptor);
        // The same mountInput and previousBackupMount objects go both to the calculation and to
        // its PayloadProducerFactory. The same output control is shared with the
        // UploadIndexManagerService. The unselected-link evaluator combines the selection spec
        // with the accumulator's processed items, and getNewMessageDigest supplies a digest for
        // this calculation.
        return new MountPointInclusionRootBackupCalculation(
                telemetrySession.startOperation(startingLogDescriptionKey),
                accountId,
                securityServiceProvider,
                itemChecks,
                accumulator,
                mountInput,
                mountPointBackupOutput,
                previousBackupMount,
                cancellationToken,
                strRes,
                indexCustomizer,
                configuration.getNetworkConnectionManagerFactoryForMountPointBackup(),
                smokeSignalsAccumulatorFactory,
                new PayloadProducerFactory(
                        accountId,
                        mountInput,
                        accumulator,
                        redirectionFunction,
                        strRes,
                        previousBackupMount,
                        (loc, oldTreePath, treePath) -> {
                        },
                        localCopyEnable,
                        unselectedLinkSelectionEvaluateFactory.createUnselectedLinkIndexEntryEvaluator(selectionSpec,
                                                                                                       accumulator.getProcessed())
                ),
                mountPointPayloadWriterFactory,
                new UploadIndexManagerService(accumulator,mountPointBackupOutput),
                BackupMountReader::getCacheReader,
                getListIndexIdReaderFactory(previousBackupMount),
                startingLogDescriptionKey,
                completedLogDescriptionKey,
                getNewMessageDigest(), mountPointDescriptor,
                cbtSupplierService.forVolume(cbtVolumeMountPoint),
                currentBackupVssSnapshotIdSupplier, extraDataKeyFilter, true
        );
    }

    /**
     * Returns the three stages in the order estimation, estimation interpretation, processing. All
     * three receive the same backupResultMap, which is how estimation results reach the
     * interpretation stage. The stage numbers come from the shared counter. Estimation reads it
     * with get, interpretation takes the same value through getAndIncrement, and processing takes
     * the next value. For example, a counter at 3 gives stage numbers 3, 3 and 4 and leaves the
     * counter at 5.
     */
    @Override
    public List<ExecutionStage<BackupResult>> createExecutionStages(CalculationService<BackupProgress, BackupResult> calculationService,
                                                                    AtomicInteger stageCounter,
                                                                    Map<TaskProgressStage, List<BackupResult>> backupResultMap) {
        ExecutionStage<BackupResult> estimationExecutionStage = new MountPointExecutionStage<>(TaskProgressStage.ESTIMATION,
                                                                                               stageCounter.get(),
                                                                                               calculationService,
                                                                                               estimationStage,
                                                                                               backupResultMap);
        // Only this stage uses analysis, account, issueHandler and byteSizeFormatter. It is
        // numbered with getAndIncrement, so it shares its number with the estimation stage while
        // still advancing the counter.
        ExecutionStage<BackupResult> interpretEstimationStage = new InterpretEstimationResultsExecutionStage(
                TaskProgressStage.ESTIMATION_INTERPRETATION, stageCounter.getAndIncrement(), backupResultMap,
                analysis, account, issueHandler, strRes, byteSizeFormatter);

        // Built from processingStage, the map filled with the calculations from
        // createMountPointCalculation, and numbered one past the two estimation stages.
        ExecutionStage<BackupResult> processingExecutionStage = new MountPointExecutionStage<>(TaskProgressStage.PROCESSING,
                                                                                               stageCounter.getAndIncrement(),
                                                                                               calculationService,
                                                                                               processingStage,
                                                                                               backupResultMap);
        // The list cannot be changed after it is returned, and its element order is estimation,
        // interpretation, processing.
        return ImmutableList.of(estimationExecutionStage, interpretEstimationStage, processingExecutionStage);
    }

    /**
     * Returns a method reference. Every request to this factory is delegated to the given previous
     * backup mount's getMissingEntryClassifier, so the classification of missing entries during
     * estimation depends entirely on that prior backup.
     */
    @Override
    PayloadChannelMissingEntryClassifierFactory createEstimationMissingClassifier(PreviousBackupMount previousBackupMount) {
        return previousBackupMount::getMissingEntryClassifier;
    }

    /**
     * Builds a new visitor on each call. It is fed the accumulator's item consumer and selection,
     * plus strRes, so change events update the same accumulator that the calculations of this
     * mount point share.
     */
    @Override
    ChangeEventVisitor createAccumulatorChangeEventVisitor(BackupAccumulator accumulator) {
        return new StreamAccumulatorChangeEventVisitor(accumulator.getItemConsumer(), accumulator.getSelection(), strRes);
    }
}
