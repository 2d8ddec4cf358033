/*
 * Plans a staged backup and then turns that plan into ordered execution stages. Each call to
 * prepareExecutionStages takes one volume and one mount point. It builds up to five calculations
 * for that mount: pre-scan estimation, hashing, request-missing, estimate-missing and
 * transmitting. Each calculation is filed in its own map, keyed by volume. A mount whose volume
 * has no usable device gets only the estimation calculation. createExecutionStages wraps the five
 * maps, plus an estimation-interpretation stage, into six stages in a fixed order. Hashing and
 * transmitting for one mount share one changed-block supplier object. Every mount shares one
 * hashed index provider.
 */
package com.jalvelio.stage.manager;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMountReader;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.CacheReaderFactory;
import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.backup.CbtVolumeMountPoint;
import com.jalvelio.backup.CbtVssSnapshotPair;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.HashedIndexProvider;
import com.jalvelio.backup.HashedPayloadProducerFactory;
import com.jalvelio.backup.HashedPayloadWriterFactory;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.MountPointBackupOutputControl;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.MountPointInclusionEstimateMissingBackupCalculation;
import com.jalvelio.backup.MountPointInclusionRequestMissingBackupCalculation;
import com.jalvelio.backup.MountPointInclusionRootBackupCalculation;
import com.jalvelio.backup.MountPointPayloadWriterFactory;
import com.jalvelio.backup.PayloadMissingEntryClassifierService;
import com.jalvelio.backup.PayloadTypeId;
import com.jalvelio.backup.PayloadWriterFactory;
import com.jalvelio.backup.PreviousBackupMount;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.PreviousIndexIdLookupReaderFactory;
import com.jalvelio.backup.SmokeSignalsAccumulatorFactory;
import com.jalvelio.backup.TransmitMissingPayloadProducerFactory;
import com.jalvelio.backup.UploadPrimaryIndexManagerService;
import com.jalvelio.backup.UploadStagedIndexManagerService;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.estimation.EstimateMissingIndexVisitor;
import com.jalvelio.backup.estimation.PayloadChannelMissingEntryClassifierFactory;
import com.jalvelio.backup.patching.ItemChunkChangedSet;
import com.jalvelio.backup.payload.LocalRemapService;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.StagedAccumulatorChangeEventVisitor;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.SeekableByteChannelCacheDataInput;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.RangeList;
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
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.scan.CalculationService;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.CalculatorFunctions;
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
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The StagedBackupStage has the following execution stages
 * <ul>
 *   <li>ESTIMATION (pre-scan)</li>
 *   <li>ESTIMATION_INTERPRETATION</li>
 *   <li>HASHING</li>
 *   <li>REQUEST_MISSING</li>
 *   <li>ESTIMATE_MISSING</li>
 *   <li>PROCESSING (transmit)</li>
 * </ul>
 */
public class StagedBackupStageManager extends AbstractBackupStageManager {

    /**
     * Index suffix that links the passes. Hashing passes it as the second suffix, the
     * estimate-missing pass passes it for both suffixes, and transmitting passes it as the first
     * suffix.
     */
    public static final String HASH_INDEX_SUFFIX = ".hash";

    private final StringResource strRes;

    /**
     * One map per pass, each keyed by volume and filled by prepareExecutionStages. The map object
     * itself is handed to the matching execution stage in createExecutionStages.
     */
    private final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> estimationStage = Maps.newHashMap();
    private final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> hashingStage = Maps.newHashMap();
    private final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> requestMissingStage = Maps.newHashMap();
    private final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> estimateMissingStage = Maps.newHashMap();
    private final Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> processingStage = Maps.newHashMap();
    /**
     * Each create method builds its own PreviousBackupMount from this factory, so hashing,
     * estimate-missing and transmitting never share one instance.
     */
    private final PreviousBackupMountFactory previousBackupMountFactory;

    private final MountPointBackupMountOutputControlFactory mountPointOutputFactory;

    /**
     * Passed to every previous-mount lookup together with the mount path.
     */
    private final Optional<BackupInfo> lastBackupInfo;

    private final SecurityServiceProvider securityServiceProvider;

    private final CancellationToken cancellationToken;

    private final BackupStageManagerScanConfiguration configuration;

    /**
     * Read only when local copy is enabled, to find the previous mount's missing entries for the
     * local remap service.
     */
    private final BaseBackupInfo copyBaseInfo;

    private final FileService fileService;

    private final CbtSupplierService cbtSupplierService;

    private final BackupLocationFactory backupLocationFactory;

    /**
     * Turns on local remapping in the hashing pass and is passed to both payload producer
     * factories.
     */
    private final boolean localCopyEnable;

    /**
     * Combined with the account id to locate the index directory from which the transmit pass
     * reads its ".cache.hash" file.
     */
    private final long backupDateInSeconds;
    /**
     * A single instance for the whole manager. It is given to the primary index upload of every
     * hashing calculation and to the staged index upload of every transmitting calculation.
     */
    private final HashedIndexProvider hashedIndexProvider = new HashedIndexProvider();

    /**
     * Passed unchanged to each request-missing calculation.
     */
    private final Predicate<TreePath> volumeDeduplicationSupported;

    private final BackupStageManagerFactory.VssMountSnapshotSupplier currentBackupVssSnapshotIdSupplier;

    private final ExtraDataKeyFilter extraDataKeyFilter;

    private final UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEntryEvaluatorFactory;

    private final BackupAnalysis analysis;

    private final Account account;

    private final IssueHandler issueHandler;

    private final ByteSizeFormatter byteSizeFormatter;

    /**
     * Forwards the dependencies the base class needs and keeps its own references to several of
     * them. Among these are strRes, the factories and the cancellation token, which the create
     * methods below use directly.
     */
    public StagedBackupStageManager(TelemetrySession telemetrySession,
                                    TreeWalkerFactory treeWalkerFactory,
                                    StringResource strRes,
                                    BackupAnalysis analysis,
                                    Account account,
                                    IssueHandler issueHandler,
                                    ByteSizeFormatter byteSizeFormatter,
                                    BackupCalculatorUtils backupCalculatorUtils,
                                    PreviousBackupMountFactory previousBackupMountFactory,
                                    MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                                    Optional<BackupInfo> lastBackupInfo,
                                    SecurityServiceProvider securityServiceProvider,
                                    CancellationToken cancellationToken,
                                    BackupExtraMode backupExtraMode,
                                    BackupStageManagerScanConfiguration configuration,
                                    BaseBackupInfo copyBaseInfo,
                                    FileService fileService,
                                    CbtSupplierService cbtSupplierService,
                                    BackupLocationFactory backupLocationFactory,
                                    HardLinkSupport hardLinkSupport,
                                    boolean localCopyEnable,
                                    long backupDateInSeconds,
                                    OpenFileHandles openFileHandles,
                                    ExclusiveWriteAccessCheck exclusiveWriteAccessCheck,
                                    BackupEntryScanSettings backupEntryScanSettings,
                                    Predicate<TreePath> volumeDeduplicationSupported,
                                    BackupStageManagerFactory.VssMountSnapshotSupplier currentBackupVssSnapshotIdSupplier,
                                    ExtraDataKeyFilter extraDataKeyFilter,
                                    UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEntryEvaluatorFactory) {
        super(telemetrySession,
                treeWalkerFactory,
                strRes,
                previousBackupMountFactory,
                mountPointOutputFactory,
                lastBackupInfo,
                securityServiceProvider,
                cancellationToken,
                backupExtraMode,
                configuration,
                backupCalculatorUtils,
                fileService,
                backupLocationFactory,
                hardLinkSupport,
                backupEntryScanSettings,
                backupDateInSeconds,
                openFileHandles,
                exclusiveWriteAccessCheck);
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
        this.copyBaseInfo = copyBaseInfo;
        this.fileService = fileService;
        this.cbtSupplierService = cbtSupplierService;
        this.backupLocationFactory = backupLocationFactory;
        this.localCopyEnable = localCopyEnable;
        this.backupDateInSeconds = backupDateInSeconds;
        this.volumeDeduplicationSupported = volumeDeduplicationSupported;
        this.currentBackupVssSnapshotIdSupplier = currentBackupVssSnapshotIdSupplier;
        this.extraDataKeyFilter = extraDataKeyFilter;
        this.unselectedLinkIndexEntryEvaluatorFactory = unselectedLinkIndexEntryEvaluatorFactory;
    }

    @Override
    protected void prepareExecutionStages(ProgressTracker<BackupProgress> tracker,
                                          Volume volume,
                                          MountPointDescriptor mountPointDescriptor,
                                          TreeEntrySystem entrySystem,
                                          SelectionSpec selectionSpec,
                                          DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
                                          VssComponentCheck itemChecks,
                                          BackupAccumulator accumulator,
                                          IndexCustomizer indexCustomizer,
                                          Function<TreePath, TreePath> redirectionFunction) {
        // Estimation is registered before the device check, so every mount gets a pre-scan even
        // when its volume has no usable device.
        MountPointCalculation<BackupProgress, BackupResult> estimation = createPreScanCalculation(volume, mountPointDescriptor,
                entrySystem, selectionSpec, disabledUnchangedOptimizationCheck,
                accumulator, indexCustomizer);
        addCalculation(volume, estimation, estimationStage, tracker);

        // An empty device list yields the missing sentinel, so an empty list is handled the same
        // as a missing mount point.
        final Device device = Iterables.getFirst(volume.getDevices(), CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE);
        // Removed or missing devices stop here, so no hashing, request-missing, estimate-missing
        // or transmitting calculation is registered for this mount.
        if (device == CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE || device == CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE) {
            return;
        }

        String mountPointFullPath = mountPointDescriptor.getPath().getFullPath(Joiner.on(File.separatorChar));
        // An empty joined path means the mount is the volume root. For example, elements "data"
        // and "photos" join to "data/photos" on a slash platform, while zero elements join to ""
        // and become the separator alone.
        if (mountPointFullPath.isEmpty()) {
            //root of the volume
            mountPointFullPath = File.separator;
        } else {
            // Recomputes the same joined string that was computed above.
            mountPointFullPath = mountPointDescriptor.getPath().getFullPath(Joiner.on(File.separatorChar));
        }

        // shared by hashing and transmitting; the changed set supplier is only recreated when the chunk size changes
        final CbtSupplierService.ForVolume sharedCbtSupplierServiceForVolume = new CbtSupplierService.ForVolume() {
            // Cached supplier and the chunk size it was built for. They live on this shared
            // object, not in each returned lambda, so they persist across create calls.
            ItemChunkChangedSet.Supplier changedSetSupplier = null;
            // Starts at -1 so that the first request, which must be at least 0, always builds a
            // supplier.
            Integer supplierChunkSize = -1;

            @Override
            public ItemChunkChangedSet.Supplier.Factory create(Optional<CbtVssSnapshotPair> optionalSnapshot) {
                // A fresh underlying factory is obtained on every create call, for the given
                // optional snapshot.
                CbtVolumeMountPoint volumeMountPoint = new CbtVolumeMountPoint(volume, mountPointDescriptor);

                ItemChunkChangedSet.Supplier.Factory chunkSetSupplierFactory =
                        cbtSupplierService.forVolume(volumeMountPoint).create(optionalSnapshot);

                // Rebuilds only when the requested chunk size differs from the cached one.
                // Requests of 4096, 4096 and 8192 build twice and reuse once. A later create call
                // asking for the cached size gets back the supplier built through the earlier
                // call's factory.
                return chunkSize -> {
                    // A negative chunk size fails here with IllegalStateException, before the
                    // cache is touched.
                    Preconditions.checkState(chunkSize >= 0, "expected: chunkSize >= 0");
                    if (supplierChunkSize != chunkSize) {
                        supplierChunkSize = chunkSize;
                        changedSetSupplier = chunkSetSupplierFactory.create(supplierChunkSize);
                    }
                    return changedSetSupplier;
                };
            }
        };
        // The same CBT object goes to hashing here and to transmitting below, which is how they
        // share its cached supplier.
        MountPointCalculation<BackupProgress, BackupResult> hashing = createHashingMountPointCalculation(volume,
                itemChecks, accumulator, redirectionFunction, indexCustomizer,
                mountPointFullPath, mountPointDescriptor, sharedCbtSupplierServiceForVolume, selectionSpec);
        addCalculation(volume, hashing, hashingStage, tracker);

        // Request-missing needs only the accumulator and the mount path. It runs with no previous
        // mount or output control of its own.
        MountPointCalculation<BackupProgress, BackupResult> requestMissing =
                createRequestMissingMountPointCalculation(accumulator, mountPointDescriptor.getPath());
        addCalculation(volume, requestMissing, requestMissingStage, tracker);

        MountPointCalculation<BackupProgress, BackupResult> estimateMissing =
                createEstimateMissingMountPointCalculation(accumulator, mountPointDescriptor);
        addCalculation(volume, estimateMissing, estimateMissingStage, tracker);

        // Transmitting is the last calculation per mount and receives the same full path string
        // and shared CBT object as hashing.
        MountPointCalculation<BackupProgress, BackupResult> processing = createTransmittingMountPointCalculation(volume,
                mountPointDescriptor, itemChecks, accumulator, indexCustomizer, redirectionFunction,
                mountPointFullPath, sharedCbtSupplierServiceForVolume);
        addCalculation(volume, processing, processingStage, tracker);
    }

    /**
     * Builds the estimate-missing pass. It opens the mount's output with the hash suffix as both
     * suffixes, keyed by the current mount id and the previous mount's id, and walks index entries
     * with a new visitor each time one is requested.
     */
    private MountPointCalculation<BackupProgress, BackupResult> createEstimateMissingMountPointCalculation(BackupAccumulator accumulator,
                                                                                                           MountPointDescriptor mountPointDescriptor) {
        UUID mountId = accumulator.getMountId();

        // Each get call creates a new visitor, and every visitor reports into the same
        // accumulator.
        Supplier<IndexEntryVisitor> indexEntryVisitorSupplier = () -> new EstimateMissingIndexVisitor(accumulator);

        // The mount path is given and the second optional is left empty. The same lookup is
        // repeated in the hashing and transmitting builders.
        PreviousBackupMount previousBackupMount = previousBackupMountFactory.createBackupMount(
                lastBackupInfo,
                Optional.of(mountPointDescriptor.getPath()),
                Optional.empty(),
                accumulator,
                telemetrySession);

        MountPointBackupOutputControl mountPointBackupOutput = mountPointOutputFactory.openOutput(
                mountPointDescriptor,
                mountId,
                previousBackupMount.getMountId(),
                HASH_INDEX_SUFFIX,
                HASH_INDEX_SUFFIX,
                telemetrySession);

        return new MountPointInclusionEstimateMissingBackupCalculation(mountPointDescriptor.getPath(),
                accumulator,
                cancellationToken,
                mountPointBackupOutput,
                indexEntryVisitorSupplier,
                strRes);
    }

    /**
     * Returns a factory that asks the previous mount for its missing-entry classifier each time
     * the factory is invoked.
     */
    @Override
    PayloadChannelMissingEntryClassifierFactory createEstimationMissingClassifier(PreviousBackupMount previousBackupMount) {
        return previousBackupMount::getMissingEntryClassifier;
    }

    /**
     * Builds the staged visitor from the accumulator's item consumer and selection, so change
     * events flow into this accumulator.
     */
    @Override
    ChangeEventVisitor createAccumulatorChangeEventVisitor(BackupAccumulator accumulator) {
        return new StagedAccumulatorChangeEventVisitor(
                accumulator.getItemConsumer(),
                accumulator.getSelection(),
                strRes);
    }

    // Marks the new id as missing when the entry was changed, added or already locally missing under its old id.
    private static class LocalRemapServiceImpl implements LocalRemapService {
        /**
         * Query over the previous mount's missing entries, addressed by old ids.
         */
        private final RangeList.Query localMissingRangeList;
        /**
         * Target list, addressed by new ids, that collects ids still missing locally.
         */
        private final RangeList newMissingRange;

        LocalRemapServiceImpl(RangeList.Query localMissingRangeList, RangeList newMissingRange) {
            this.localMissingRangeList = localMissingRangeList;
            this.newMissingRange = newMissingRange;
        }

        /**
         * For example, an unchanged entry remapped from id 7 to id 12 adds 12 only if 7 is in the
         * old missing list. A CHANGED or ADDED entry adds its new id without consulting the list.
         */
        @Override
        public void remap(IndexEntryState state, int oldId, int newID) {
            if (state == IndexEntryState.CHANGED || state == IndexEntryState.ADDED || localMissingRangeList.contains(oldId)) {
                newMissingRange.add(newID);
            }
        }
    }

    private MountPointInclusionRequestMissingBackupCalculation createRequestMissingMountPointCalculation(BackupAccumulator accumulator,
                                                                                                         TreePath mountPoint) {
        UUID mountId = accumulator.getMountId();

        // The backup context comes from the shared backup utilities, not from this class's fields.
        BackupContext backupContext = getBackupUtils().getBackupContext();

        return new MountPointInclusionRequestMissingBackupCalculation(backupContext,
                mountId,
                accumulator, cancellationToken,
                mountPoint,
                strRes,
                volumeDeduplicationSupported,
                telemetrySession);
    }

    /**
     * Builds the hashing pass for one mount. It produces hashed payloads, remaps local-copy ids
     * and writes output from the ".pre" input toward the hash-suffixed index. The primary index
     * upload, which shares this pass's digest and the manager-wide hashed index provider, is part
     * of that pass. The final false flag separates it from the transmitting pass, which passes
     * true.
     */
    private MountPointInclusionRootBackupCalculation createHashingMountPointCalculation(Volume volume,
                                                                                        VssComponentCheck componentCheck,
                                                                                        BackupAccumulator accumulator,
                                                                                        Function<TreePath, TreePath> redirectionFunction,
                                                                                        IndexCustomizer indexCustomizer,
                                                                                        String mountPointFullPath,
                                                                                        MountPointDescriptor mountPointDescriptor,
                                                                                        CbtSupplierService.ForVolume cbtSupplierServiceForVolume,
                                                                                        SelectionSpec selectionSpec) {
        // A mount path with no elements fails here with IllegalArgumentException.
        Preconditions.checkArgument(mountPointDescriptor.getPath().getElementCount() >= 1);
        UUID mountId = accumulator.getMountId();
        // The transmitting builder sets the same mount type again on the same accumulator.
        accumulator.setMountType(mountPointDescriptor.getType());

        PreviousBackupMount previousBackupMount = previousBackupMountFactory.createBackupMount(
                lastBackupInfo,
                Optional.of(mountPointDescriptor.getPath()),
                Optional.empty(),
                accumulator,
                telemetrySession);

        // Prepare payload writer factory
        MountPointPayloadWriterFactory hashedPayloadWriterFactory = new HashedPayloadWriterFactory(accumulator);

        //prepare the factory that will create the hashed payloads
        HashedPayloadProducerFactory hashedPayloadProducerFactory = new HashedPayloadProducerFactory(
                UUID.fromString(account.getId()),
                volume.getMountInput(mountPointDescriptor.getPath()),
                accumulator,
                redirectionFunction,
                strRes,
                createLocalRemapService(accumulator, previousBackupMount),
                createEstimationMissingClassifier(previousBackupMount),
                localCopyEnable,
                unselectedLinkIndexEntryEvaluatorFactory.createUnselectedLinkIndexEntryEvaluator(selectionSpec, accumulator.getProcessed()));

        // Looked up again by the same path, in addition to the lookup passed to the producer
        // factory above.
        MountInput mountInput = volume.getMountInput(mountPointDescriptor.getPath());

        // Suffix pair ".pre" and hash. Transmitting later opens the same mount with the hash
        // suffix first.
        MountPointBackupOutputControl mountPointBackupOutput = mountPointOutputFactory.openOutput(
                mountPointDescriptor,
                mountId,
                previousBackupMount.getMountId(),
                ".pre",
                HASH_INDEX_SUFFIX,
                telemetrySession);

        //prepare the Signal Acc.
        SmokeSignalsAccumulatorFactory smokeSignalsAccumulatorFactory = new SmokeSignalsAccumulatorFactory();

        // The account id from the configuration goes to the calculation. The payload producer
        // instead parses account.getId(), and that parse throws IllegalArgumentException if the
        // text is not in UUID form.
        UUID accountId = configuration.getAccountId();

        // Both strings are formatted with the mount path. The starting one also names the
        // telemetry operation, which is started when the calculation is built, not when it runs.
        String startingLogDescriptionKey = strRes.format("ui.backup.started.hashing", mountPointFullPath);
        String completedLogDescriptionKey = strRes.format("ui.backup.completed.hashing", mountPointFullPath);

        final PreviousIndexIdLookupReaderFactory listIndexIdReaderFactory = getListIndexIdReaderFactory(previousBackupMount);

        // One digest instance is given both to the primary index upload service and to the
        // calculation.
        final MessageDigest messageDigest = getNewMessageDigest();

        return new MountPointInclusionRootBackupCalculation(telemetrySession.startOperation(startingLogDescriptionKey),
                accountId,
                securityServiceProvider,
                componentCheck,
                accumulator,
                mountInput,
                mountPointBackupOutput,
                previousBackupMount,
                cancellationToken,
                strRes,
                indexCustomizer,
                configuration.getNetworkConnectionManagerFactoryForMountPointBackup(),
                smokeSignalsAccumulatorFactory,
                hashedPayloadProducerFactory,
                hashedPayloadWriterFactory,
                new UploadPrimaryIndexManagerService(
                        accumulator,
                        mountPointBackupOutput,
                        HASH_INDEX_SUFFIX,
                        fileService,
                        hashedIndexProvider,
                        messageDigest),
                BackupMountReader::getCacheReader,
                listIndexIdReaderFactory,
                startingLogDescriptionKey,
                completedLogDescriptionKey,
                messageDigest,
                mountPointDescriptor,
                cbtSupplierServiceForVolume,
                currentBackupVssSnapshotIdSupplier,
                extraDataKeyFilter,
                false
        );
    }

    /**
     * With local copy off, the empty service is used and no new ids are marked missing. With it
     * on, the previous mount's missing entries, taken from the copy base info, are mapped into the
     * accumulator's local missing list.
     */
    private LocalRemapService createLocalRemapService(BackupAccumulator accumulator, PreviousBackupMount previousBackupMount) {
        return localCopyEnable ? new LocalRemapServiceImpl(copyBaseInfo.getMountInfo(previousBackupMount.getMountId())
                .getMissingEntries().newSequentialQuery(), accumulator.getLocalMissingEntriesList()) : LocalRemapService.EMPTY;

    }

    /**
     * Builds the transmitting pass for one mount. It sends payloads whose ids are marked missing,
     * reads the hash-suffixed output produced by hashing, and uploads through the staged index
     * manager, which shares the manager-wide hashed index provider. The final true flag separates
     * it from hashing.
     */
    private MountPointInclusionRootBackupCalculation createTransmittingMountPointCalculation(Volume volume,
                                                                                             MountPointDescriptor mountPointDescriptor,
                                                                                             VssComponentCheck componentCheck,
                                                                                             BackupAccumulator accumulator,
                                                                                             IndexCustomizer indexCustomizer,
                                                                                             Function<TreePath, TreePath> redirectionFunction,
                                                                                             String mountPointFullPath,
                                                                                             CbtSupplierService.ForVolume cbtSupplierServiceForVolume) {
        Preconditions.checkArgument(mountPointDescriptor.getPath().getElementCount() >= 1);
        UUID mountId = accumulator.getMountId();
        accumulator.setMountType(mountPointDescriptor.getType());

        MountInput mountInput = volume.getMountInput(mountPointDescriptor.getPath());

        PreviousBackupMount previousBackupMount = previousBackupMountFactory.createBackupMount(
                lastBackupInfo,
                Optional.of(mountPointDescriptor.getPath()),
                Optional.empty(),
                accumulator,
                telemetrySession);

        // The hash suffix comes first here, with an empty second suffix, unlike the ".pre" and
        // hash pair used by hashing.
        MountPointBackupOutputControl mountPointBackupOutput = mountPointOutputFactory.openOutput(
                mountPointDescriptor,
                mountId,
                previousBackupMount.getMountId(),
                HASH_INDEX_SUFFIX,
                "",
                telemetrySession);

        SmokeSignalsAccumulatorFactory smokeSignalsAccumulatorFactory = new SmokeSignalsAccumulatorFactory();
        UUID accountId = configuration.getAccountId();

        // Unlike the hashed writer, this payload writer also gets the cancellation token.
        MountPointPayloadWriterFactory mountPointPayloadWriterFactory = new PayloadWriterFactory(accumulator, cancellationToken);

        // Each invocation builds a new classifier service over freshly created queries from
        // getChannels.
        PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory = () -> new PayloadMissingEntryClassifierService(getChannels(accumulator));

        // The mount reader argument is ignored. The file is always the account's index directory
        // for this backup date, resolved to the current mount id plus ".cache.hash", for example
        // "<mountId>.cache.hash".
        CacheReaderFactory cacheReaderFactory = mountReader -> {
            Path indexDirectoryPath = backupLocationFactory.getIndexDirectoryPath(accountId, new BackupDate(backupDateInSeconds));

            // The channel is opened by this lambda and passed into the cache reader.
            SeekableByteChannel channel = fileService.newByteChannel(indexDirectoryPath.resolve(mountId.toString() + ".cache.hash"));
            return new CacheReader(new SeekableByteChannelCacheDataInput(channel));
        };

        // The producer reads its cache through BackupMountReader, while the calculation below
        // receives the path-based cacheReaderFactory.
        TransmitMissingPayloadProducerFactory payloadProducerFactory = new TransmitMissingPayloadProducerFactory(UUID.fromString(account.getId()),
                volume.getMountInput(mountPointDescriptor.getPath()),
                accumulator,
                redirectionFunction,
                strRes,
                payloadChannelMissingEntryClassifierFactory,
                BackupMountReader::getCacheReader,
                localCopyEnable);

        // A fresh digest for this pass, shared between the staged index upload service and the
        // calculation.
        final MessageDigest messageDigest = getNewMessageDigest();

        String startingLogDescriptionKey = strRes.format("ui.backup.started.transfer", mountPointFullPath);
        String completedLogDescriptionKey = strRes.format("ui.backup.completed.transfer", mountPointFullPath);

        return new MountPointInclusionRootBackupCalculation(telemetrySession.startOperation(startingLogDescriptionKey),
                accountId,
                securityServiceProvider,
                componentCheck,
                accumulator,
                mountInput,
                mountPointBackupOutput,
                previousBackupMount,
                cancellationToken,
                strRes,
                indexCustomizer,
                configuration.getNetworkConnectionManagerFactoryForMountPointBackup(),
                smokeSignalsAccumulatorFactory,
                payloadProducerFactory,
                mountPointPayloadWriterFactory,
                new UploadStagedIndexManagerService(
                        accumulator,
                        mountPointBackupOutput,
                        hashedIndexProvider,
                        messageDigest),
                cacheReaderFactory,
                getListIndexIdReaderFactory(previousBackupMount),
                startingLogDescriptionKey,
                completedLogDescriptionKey,
                messageDigest,
                mountPointDescriptor,
                cbtSupplierServiceForVolume,
                currentBackupVssSnapshotIdSupplier,
                extraDataKeyFilter,
                true
        );
    }

    /**
     * Two channels, in order. The platform id is matched against the online missing list and the
     * local-copy id against the local missing list, each through a new sequential query.
     */
    private List<PayloadMissingEntryClassifierService.MissingIdentifier> getChannels(BackupAccumulator accumulator) {
        return ImmutableList.of(
                new PayloadMissingEntryClassifierService.MissingIdentifier(
                        PayloadTypeId.PLATFORM_ID, accumulator.getOnlineMissingEntriesList().newSequentialQuery()),
                new PayloadMissingEntryClassifierService.MissingIdentifier(
                        PayloadTypeId.LOCAL_COPY_ID, accumulator.getLocalMissingEntriesList().newSequentialQuery()));
    }

    /**
     * Build the Stages from the precomputed Calculations.
     */
    @SuppressWarnings("CheckReturnValue")
    @Override
    public List<ExecutionStage<BackupResult>> createExecutionStages(CalculationService<BackupProgress, BackupResult> calculationService,
                                                                    AtomicInteger stageCounter,
                                                                    Map<TaskProgressStage, List<BackupResult>> backupResultMap) {

        // With the counter starting at n, the stage numbers come out as n, n, n+1, n+2, n+2 and
        // n+3, and the counter ends at n+4. Estimation shares its number with interpretation, and
        // request-missing shares its number with estimate-missing.
        ExecutionStage<BackupResult> estimationExecutionStage = new MountPointExecutionStage<>(
                TaskProgressStage.ESTIMATION, stageCounter.get(), calculationService, estimationStage, backupResultMap);

        // Reads the shared result map, which the estimation stage fills, and turns those results
        // into analysis and issue reports.
        ExecutionStage<BackupResult> interpretEstimationStage = new InterpretEstimationResultsExecutionStage(
                TaskProgressStage.ESTIMATION_INTERPRETATION, stageCounter.getAndIncrement(),
                backupResultMap,
                analysis,
                account,
                issueHandler,
                strRes,
                byteSizeFormatter);

        ExecutionStage<BackupResult> hashingExecutionStage = new MountPointExecutionStage<>(
                TaskProgressStage.HASHING, stageCounter.getAndIncrement(), calculationService, hashingStage, backupResultMap);

        ExecutionStage<BackupResult> requestMissingExecutionStage = new MountPointExecutionStage<>(
                TaskProgressStage.REQUEST_MISSING, stageCounter.get(), calculationService, requestMissingStage, backupResultMap);

        // This stage is tagged with ESTIMATION_INTERPRETATION and runs the estimate-missing
        // calculations.
        ExecutionStage<BackupResult> estimateMissingExecutionStage = new MountPointExecutionStage<>(
                TaskProgressStage.ESTIMATION_INTERPRETATION, stageCounter.getAndIncrement(), calculationService, estimateMissingStage, backupResultMap);

        ExecutionStage<BackupResult> processingExecutionStage = new MountPointExecutionStage<>(
                TaskProgressStage.PROCESSING, stageCounter.getAndIncrement(), calculationService, processingStage, backupResultMap);

        // List order is the run order described in the class comment, ending with processing.
        return ImmutableList.of(
                estimationExecutionStage,
                interpretEstimationStage,
                hashingExecutionStage,
                requestMissingExecutionStage,
                estimateMissingExecutionStage,
                processingExecutionStage);
    }
}
