package com.jalvelio.stage.manager;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.ProgressTracker;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupOfflineTreeEntrySystem;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.MountPointBackupOutputControl;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.PreviousBackupMount;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.PreviousIndexIdLookupReaderFactory;
import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.estimation.MountPointInclusionRootBackupEstimation;
import com.jalvelio.backup.estimation.PayloadChannelMissingEntryClassifierFactory;
import com.jalvelio.backup.estimation.PreviousIndexIdLookupWriterFactory;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountPointScanner;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/**
 * Shared part of the stream and staged backup stage managers: it builds each mount point's
 * accumulator, entry system and unchanged-optimization check, and the pre-scan estimation that
 * both flows start with. The subclass registers the estimation and its own later stages in
 * prepareExecutionStages.
 */
public abstract class AbstractBackupStageManager extends AbstractStageManager<BackupProgress, BackupResult, BackupAccumulator> {

    protected final TelemetrySession telemetrySession;

    private final TreeWalkerFactory treeWalkerFactory;
    private final StringResource strRes;
    private final PreviousBackupMountFactory previousBackupMountFactory;
    private final MountPointBackupMountOutputControlFactory mountPointOutputFactory;
    private final Optional<BackupInfo> lastBackupInfo;
    private final SecurityServiceProvider securityServiceProvider;
    private final CancellationToken cancellationToken;
    private final BackupExtraMode backupExtraMode;
    private final BackupStageManagerScanConfiguration configuration;
    private final BackupCalculatorUtils backupCalculatorUtils;
    private final FileService fileService;
    private final BackupLocationFactory backupLocationFactory;
    private final HardLinkSupport hardLinkSupport;
    private final BackupEntryScanSettings backupEntryScanSettings;
    private final long backupDateInSeconds;
    private final OpenFileHandles openFileHandles;
    private final ExclusiveWriteAccessCheck exclusiveWriteAccessCheck;

    protected AbstractBackupStageManager(TelemetrySession telemetrySession,
                                         TreeWalkerFactory treeWalkerFactory,
                                         StringResource strRes,
                                         PreviousBackupMountFactory previousBackupMountFactory,
                                         MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                                         Optional<BackupInfo> lastBackupInfo,
                                         SecurityServiceProvider securityServiceProvider,
                                         CancellationToken cancellationToken,
                                         BackupExtraMode backupExtraMode,
                                         BackupStageManagerScanConfiguration configuration,
                                         BackupCalculatorUtils backupCalculatorUtils,
                                         FileService fileService,
                                         BackupLocationFactory backupLocationFactory,
                                         HardLinkSupport hardLinkSupport,
                                         BackupEntryScanSettings backupEntryScanSettings,
                                         long backupDateInSeconds,
                                         OpenFileHandles openFileHandles,
                                         ExclusiveWriteAccessCheck exclusiveWriteAccessCheck) {
        this.telemetrySession = telemetrySession;
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.previousBackupMountFactory = previousBackupMountFactory;
        this.mountPointOutputFactory = Preconditions.checkNotNull(mountPointOutputFactory, "mountPointOutputFactory");
        this.lastBackupInfo = Preconditions.checkNotNull(lastBackupInfo, "lastBackupInfo");
        this.securityServiceProvider = securityServiceProvider;
        this.cancellationToken = cancellationToken;
        this.backupExtraMode = backupExtraMode;
        this.configuration = configuration;
        this.backupCalculatorUtils = Preconditions.checkNotNull(backupCalculatorUtils, "backupCalculatorUtils");
        this.fileService = fileService;
        this.backupLocationFactory = backupLocationFactory;
        this.hardLinkSupport = hardLinkSupport;
        this.backupEntryScanSettings = backupEntryScanSettings;
        this.backupDateInSeconds = backupDateInSeconds;
        this.openFileHandles = openFileHandles;
        this.exclusiveWriteAccessCheck = exclusiveWriteAccessCheck;
    }

    /**
     * One accumulator per mount point, shared by all stages of that mount point, and one entry
     * system read through the mount point's redirection (its snapshot).
     */
    @Override
    protected void prepareMountPoint(ProgressTracker<BackupProgress> tracker,
                                     Volume volume,
                                     MountPointDescriptor mountPointDescriptor,
                                     SelectionSpec selectionSpec,
                                     VssComponentCheck vssComponentCheck,
                                     Function<TreePath, TreePath> redirectionFunction) {
        TreePath mountPoint = mountPointDescriptor.getPath();
        BackupAccumulator accumulator = backupCalculatorUtils.createMountPointAccumulator(volume, mountPoint, selectionSpec);
        TreeEntrySystem entrySystem = backupCalculatorUtils.getVolumeTreeEntrySystem(volume, mountPoint, redirectionFunction);
        prepareExecutionStages(tracker,
                volume,
                mountPointDescriptor,
                entrySystem,
                selectionSpec,
                createDisabledUnchangedOptimizationCheck(volume, selectionSpec),
                vssComponentCheck,
                accumulator,
                backupCalculatorUtils.getMountPointIndexCustomizer(),
                redirectionFunction);
    }

    /**
     * The unchanged optimization is skipped for items selected for mandatory patching or listed
     * in the disabled-optimization set, and for items open for writing: reported open by the
     * volume's handle check and not lockable for exclusive write.
     */
    private DisabledUnchangedOptimizationCheck createDisabledUnchangedOptimizationCheck(Volume volume, SelectionSpec selectionSpec) {
        DisabledUnchangedOptimizationCheck openForWriting =
                DisabledUnchangedOptimizationCheck.fromOpenFileCheck(openFileHandles.getOpenFileCheck(volume));
        if (openForWriting != DisabledUnchangedOptimizationCheck.EMPTY) {
            openForWriting = openForWriting.and(DisabledUnchangedOptimizationCheck.fromWriteAccessCheck(exclusiveWriteAccessCheck));
        }
        return DisabledUnchangedOptimizationCheck.fromSelectionModel(selectionSpec.getMandatoryPatchingModel())
                .or(DisabledUnchangedOptimizationCheck.fromSelectionModel(selectionSpec.getDisabledUnchangedOptimizationSet()))
                .or(openForWriting);
    }

    /**
     * Registers the calculations of one mount point in the stage maps of the subclass.
     */
    protected abstract void prepareExecutionStages(ProgressTracker<BackupProgress> tracker,
                                                   Volume volume,
                                                   MountPointDescriptor mountPointDescriptor,
                                                   TreeEntrySystem entrySystem,
                                                   SelectionSpec selectionSpec,
                                                   DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
                                                   VssComponentCheck itemChecks,
                                                   BackupAccumulator accumulator,
                                                   IndexCustomizer indexCustomizer,
                                                   Function<TreePath, TreePath> redirectionFunction);

    /**
     * How the estimation classifies entries that are missing from the platform.
     */
    abstract PayloadChannelMissingEntryClassifierFactory createEstimationMissingClassifier(PreviousBackupMount previousBackupMount);

    /**
     * The visitor that feeds the estimation's change events into the accumulator.
     */
    abstract ChangeEventVisitor createAccumulatorChangeEventVisitor(BackupAccumulator accumulator);

    /**
     * The pre-scan of a mount point: it walks the entry system, compares with the previous backup
     * of the same mount point and writes the previous-index id lookup that the later stages read
     * through getListIndexIdReaderFactory.
     */
    protected MountPointCalculation<BackupProgress, BackupResult> createPreScanCalculation(Volume volume,
                                                                                         MountPointDescriptor mountPointDescriptor,
                                                                                         TreeEntrySystem entrySystem,
                                                                                         SelectionSpec selectionSpec,
                                                                                         DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
                                                                                         BackupAccumulator accumulator,
                                                                                         IndexCustomizer indexCustomizer) {
        Preconditions.checkArgument(mountPointDescriptor.getPath().getElementCount() >= 1);
        UUID mountId = accumulator.getMountId();
        accumulator.setMountType(mountPointDescriptor.getType());
        MountInput mountInput = volume.getMountInput(mountPointDescriptor.getPath());

        PreviousBackupMount previousBackupMount = previousBackupMountFactory.createBackupMount(
                lastBackupInfo,
                Optional.of(mountPointDescriptor.getPath()),
                BackupCalculatorFunctions.createMissingEntrySupplier(volume),
                accumulator,
                telemetrySession);

        // The pre-scan reads no earlier stage's index and keeps the plain cache name.
        MountPointBackupOutputControl mountPointBackupOutput = mountPointOutputFactory.openOutput(
                mountPointDescriptor,
                mountId,
                previousBackupMount.getMountId(),
                "",
                "",
                telemetrySession);

        PreviousIndexIdLookupWriterFactory listIndexIdWriterFactory = new PreviousIndexIdLookupWriterFactory(
                fileService,
                backupLocationFactory,
                configuration.getAccountId(),
                backupDateInSeconds,
                previousBackupMount.getMountId());

        return new MountPointInclusionRootBackupEstimation(
                mountPointDescriptor.getPath(),
                securityServiceProvider,
                previousBackupMount,
                indexCustomizer,
                selectionSpec,
                disabledUnchangedOptimizationCheck,
                cancellationToken,
                strRes,
                createScanner(entrySystem, selectionSpec.getOfflineInclusionModel()),
                accumulator,
                mountPointBackupOutput,
                backupExtraMode,
                mountInput,
                configuration.getNetworkConnectionManagerFactoryForMountPointEstimation(),
                createEstimationMissingClassifier(previousBackupMount),
                listIndexIdWriterFactory,
                getNewMessageDigest(),
                createAccumulatorChangeEventVisitor(accumulator),
                hardLinkSupport,
                backupEntryScanSettings);
    }

    /**
     * Offline inclusions are scanned through the offline entry system wrapper; without any the
     * entry system is walked as it is.
     */
    private MountPointScanner createScanner(TreeEntrySystem treeEntrySystem, InclusionModel offlineInclusionModel) {
        TreeEntrySystem entrySystem = offlineInclusionModel.hasInclusionRoots()
                ? new BackupOfflineTreeEntrySystem(strRes, offlineInclusionModel, treeEntrySystem)
                : treeEntrySystem;
        return new MountPointScanner(treeWalkerFactory, entrySystem, cancellationToken);
    }

    /**
     * Reads the previous-index id lookup the pre-scan wrote for this account, backup date and
     * previous mount.
     */
    protected PreviousIndexIdLookupReaderFactory getListIndexIdReaderFactory(PreviousBackupMount previousBackupMount) {
        return new PreviousIndexIdLookupReaderFactory(
                fileService,
                backupLocationFactory,
                configuration.getAccountId(),
                backupDateInSeconds,
                previousBackupMount.getMountId());
    }

    /**
     * A new SHA-256 digest on each call, since a digest carries running state.
     */
    protected MessageDigest getNewMessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    protected BackupCalculatorUtils getBackupUtils() {
        return backupCalculatorUtils;
    }
}
