package com.jalvelio.stage.manager;

import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.malware.MalwareItemChecker;
import com.jalvelio.restore.BackupMountPayloadInput;
import com.jalvelio.restore.MountPointInclusionRootRestoreCalculation;
import com.jalvelio.restore.MountPointInclusionRootRestoreEstimationCalculation;
import com.jalvelio.restore.RestoreAccumulator;
import com.jalvelio.restore.RestoreMountOutput;
import com.jalvelio.restore.RestoreProducerFactory;
import com.jalvelio.restore.RestoreProgress;
import com.jalvelio.restore.RestoreResult;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.scan.CalculationService;
import com.jalvelio.scan.CreateMountCalculation;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.ExecutionStage;
import com.jalvelio.stage.MountPointExecutionStage;
import com.jalvelio.stage.manager.factories.BooleanIndexEntryVisitorSupplierFactory;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores the selection from one backup in two stages: an estimation that reads each selected
 * mount's index to count what will be restored, then the restore itself, which writes the items
 * through the target volume's mount output. Erased items and items with malware found on them are
 * left out and counted.
 */
public class RestoreStageManager extends AbstractStageManager<RestoreProgress, RestoreResult, RestoreAccumulator> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreStageManager.class);

    private final CreateMountCalculation<RestoreAccumulator> createMountPointAccumulator;
    private final RestoreScanConfiguration configuration;
    private final BackupInfo restoreInfo;
    private final boolean overwriteFiles;
    private final boolean enableExtraData;
    private final boolean enableEmptyData;
    private final boolean compareHash;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupMountPayloadInputProvider backupMountPayloadInputProvider;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final BooleanIndexEntryVisitorSupplierFactory booleanIndexEntryVisitorSupplierFactory;

    private final Map<Volume, VolumeMountsCalculation<RestoreProgress, RestoreResult>> estimationStage = Maps.newHashMap();
    private final Map<Volume, VolumeMountsCalculation<RestoreProgress, RestoreResult>> restoreStage = Maps.newHashMap();

    /**
     * scanTargetOnDemand and storageSystem are taken for the factory's sake: the restore target is
     * read and written through each volume's mount output, and the calculator applies the
     * on-demand target scan in its own entry systems.
     */
    public RestoreStageManager(CreateMountCalculation<RestoreAccumulator> createMountPointAccumulator,
                               RestoreScanConfiguration configuration,
                               BackupInfo restoreInfo,
                               boolean scanTargetOnDemand,
                               boolean overwriteFiles,
                               boolean enableExtraData,
                               boolean enableEmptyData,
                               boolean compareHash,
                               SecurityServiceProvider securityServiceProvider,
                               BackupMountPayloadInputProvider backupMountPayloadInputProvider,
                               CancellationToken cancellationToken,
                               StringResource strRes,
                               StorageSystem storageSystem,
                               BooleanIndexEntryVisitorSupplierFactory booleanIndexEntryVisitorSupplierFactory) {
        this.createMountPointAccumulator = Preconditions.checkNotNull(createMountPointAccumulator, "createMountPointAccumulator");
        this.configuration = Preconditions.checkNotNull(configuration, "configuration");
        this.restoreInfo = Preconditions.checkNotNull(restoreInfo, "restoreInfo");
        this.overwriteFiles = overwriteFiles;
        this.enableExtraData = enableExtraData;
        this.enableEmptyData = enableEmptyData;
        this.compareHash = compareHash;
        this.securityServiceProvider = securityServiceProvider;
        this.backupMountPayloadInputProvider = Preconditions.checkNotNull(backupMountPayloadInputProvider, "backupMountPayloadInputProvider");
        this.cancellationToken = cancellationToken;
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.booleanIndexEntryVisitorSupplierFactory = Preconditions.checkNotNull(booleanIndexEntryVisitorSupplierFactory, "booleanIndexEntryVisitorSupplierFactory");
    }

    /**
     * A selected mount point that the backup does not hold, or whose payload cannot be reached,
     * has nothing to restore and is skipped with a warning.
     */
    @Override
    protected void prepareMountPoint(ProgressTracker<RestoreProgress> tracker,
                                     Volume volume,
                                     MountPointDescriptor mountPointDescriptor,
                                     SelectionSpec selectionSpec,
                                     VssComponentCheck vssComponentCheck,
                                     Function<TreePath, TreePath> redirectionFunction) {
        TreePath mountPoint = mountPointDescriptor.getPath();
        Optional<UUID> mountId = restoreInfo.getMountIdForPath(mountPoint);
        if (!mountId.isPresent()) {
            LOGGER.warn("The backup holds no mount for {}, nothing is restored there", mountPoint);
            return;
        }
        Optional<BackupMountPayloadInput> payloadInput = backupMountPayloadInputProvider.getInput(mountPoint, mountId.get());
        if (!payloadInput.isPresent()) {
            LOGGER.warn("No payload input for mount {} ({}), nothing is restored there", mountPoint, mountId.get());
            return;
        }
        LOGGER.debug("Restoring mount {} ({}) to volume {}", mountPoint, mountId.get(), volume.getName());

        RestoreAccumulator accumulator = createMountPointAccumulator.createMountPointAccumulator(volume, mountPoint, selectionSpec);
        BackupMountIndexInput indexInput = restoreInfo.getMountInput(mountId.get());
        RestoreMountOutput mountOutput = RestoreMountOutput.of(volume.getMountOutput(mountPoint), mountPoint);
        // Each pass gets its own filter (the erasure checks read their ranges in one ascending
        // pass); only the restore pass counts what it leaves out, so nothing is counted twice.
        BooleanIndexEntryVisitor estimationFilter = booleanIndexEntryVisitorSupplierFactory.createFilterSupplier(
                mountId.get(),
                selectionSpec.getSelectionModel(),
                restoreInfo,
                (checker, item) -> !checker.isDeleted(item.getId()),
                (checker, item) -> !checker.isMalware(item.getId())).get();
        BooleanIndexEntryVisitor restoreFilter = booleanIndexEntryVisitorSupplierFactory.createFilterSupplier(
                mountId.get(),
                selectionSpec.getSelectionModel(),
                restoreInfo,
                skipErased(accumulator),
                skipMalware(accumulator)).get();

        addCalculation(volume,
                new MountPointInclusionRootRestoreEstimationCalculation(mountPoint,
                        restoreInfo.getBackupKey(),
                        securityServiceProvider,
                        estimationFilter,
                        accumulator,
                        indexInput,
                        payloadInput.get(),
                        mountOutput,
                        cancellationToken,
                        strRes,
                        configuration.getNetworkConnectionManagerFactory()),
                estimationStage,
                tracker);

        addCalculation(volume,
                new MountPointInclusionRootRestoreCalculation(mountPointDescriptor,
                        restoreInfo.getBackupKey(),
                        securityServiceProvider,
                        DisabledUnchangedOptimizationCheck.EMPTY,
                        accumulator,
                        indexInput,
                        payloadInput.get(),
                        mountOutput,
                        cancellationToken,
                        strRes,
                        configuration.getNetworkConnectionManagerFactory(),
                        new RestoreProducerFactory(restoreFilter,
                                accumulator,
                                mountOutput,
                                strRes,
                                cancellationToken,
                                overwriteFiles,
                                enableExtraData,
                                enableEmptyData,
                                compareHash)),
                restoreStage,
                tracker);
    }

    /**
     * An erased item is not restored; it is counted so the restore reports it.
     */
    private static BiFunction<DeletionItemChecker, IndexItemCommonEntry, Boolean> skipErased(RestoreAccumulator accumulator) {
        return (checker, item) -> {
            if (checker.isDeleted(item.getId())) {
                accumulator.getExecution().addErasure();
                return false;
            }
            return true;
        };
    }

    /**
     * An item with a detected or deleted malware finding is not restored; it is counted so the
     * restore reports it.
     */
    private static BiFunction<MalwareItemChecker, IndexItemCommonEntry, Boolean> skipMalware(RestoreAccumulator accumulator) {
        return (checker, item) -> {
            if (checker.isMalware(item.getId())) {
                accumulator.getExecution().addMalware();
                return false;
            }
            return true;
        };
    }

    /**
     * Estimation and restore, each with its own stage number.
     */
    @Override
    public List<ExecutionStage<RestoreResult>> createExecutionStages(CalculationService<RestoreProgress, RestoreResult> calculationService,
                                                                     AtomicInteger stageCounter,
                                                                     Map<TaskProgressStage, List<RestoreResult>> resultMap) {
        ExecutionStage<RestoreResult> estimation = new MountPointExecutionStage<>(TaskProgressStage.ESTIMATION,
                stageCounter.getAndIncrement(), calculationService, estimationStage, resultMap);
        ExecutionStage<RestoreResult> restore = new MountPointExecutionStage<>(TaskProgressStage.RESTORING,
                stageCounter.getAndIncrement(), calculationService, restoreStage, resultMap);
        return ImmutableList.of(estimation, restore);
    }
}
