/*
 * Builds and runs a backup on Unix-style volumes through a snapshot set, with a snapshot client
 * whose single method does nothing. createSnapshotSet puts into the snapshot set only the volumes
 * that some inclusion reaches, via VolumesWithDirectSelectionFilter. Mount point roots, path
 * redirection and post-scan calculations are delegated to a CommonBackupCalculator that receives
 * the removedVolumes and missingVolumes sets by reference; this class only reads those sets, in
 * getDevicesToAcquireForVolume. Each call to createMountPointAccumulator registers a feature
 * selection tracker, and saveFeatureSelectionStats later hands over every tracker collected.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.tracking.FeatureSelectionServiceSummaryTracker;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanErrorLogger;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.stage.manager.BackupCalculatorUtils;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.SnapshotUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.volsnap.SnapshotClient;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnap.snapshot.SnapshotSetFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnixSnapshotBackupCalculator
        implements Calculator<BackupProgress, BackupResult, BackupAccumulator, BackupSnapshotSet, SnapshotClient>,
        BackupCalculatorUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnixSnapshotBackupCalculator.class);

    /**
     * Nothing in this class adds to this set or to missingVolumes. The same instances go to
     * commonBackupCalculator in the constructor, so their contents are whatever that object
     * records. They are initialized at declaration, which runs before the constructor body, so
     * they are non-null when handed over.
     */
    private final Set<Volume> removedVolumes = Sets.newHashSet();
    private final Set<Volume> missingVolumes = Sets.newHashSet();
    private final StringResource strRes;
    private final MountPointBackupMountOutputControlFactory mountPointOutputFactory;
    private final Optional<BackupInfo> lastBackupInfo;
    private final TelemetrySession telemetrySession;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupContext backupContext;
    private final CancellationToken cancellationToken;
    private final IndexCustomizer indexCustomizer;
    private final ScanConfiguration configuration;
    private final PreviousBackupMountFactory previousBackupMountFactory;
    private final String snapshotPath;
    private final BaseBackupInfo baseBackupInfo;
    private final CalculatorFunctions calculatorFunctions;
    private final Functions backupCalculatorFunctions;
    private final IssueHandler issueHandler;
    private final StorageSystem storageSystem;
    private final Function<SelectionModel, VolumeCheck> volumeChecksFunction;
    private final ProgressTracker<BackupProgress> progressTracker;
    private final SnapshotSetFactory snapshotSetFactory;
    private final BackupDate backupDate;
    /**
     * Gets one entry per createMountPointAccumulator call and is never cleared, so
     * saveFeatureSelectionStats receives the trackers of every mount point accumulated so far.
     */
    private final List<FeatureSelectionServiceSummaryTracker> featureSelectionServiceSummaryTrackers = Lists
            .newArrayList();
    private final BackupSetScriptDecorator<BackupSnapshotSet> backupSetScriptDecorator;
    private final CommonBackupCalculator commonBackupCalculator;

    public UnixSnapshotBackupCalculator(TelemetrySession telemetrySession, IssueHandler issueHandler,
            StorageSystem storageSystem, ScanConfiguration configuration,
            Function<SelectionModel, VolumeCheck> volumeChecksFunction,
            MountPointBackupMountOutputControlFactory mountPointOutputFactory, Optional<BackupInfo> lastBackupInfo,
            SecurityServiceProvider securityServiceProvider, BackupContext backupContext,
            CancellationToken cancellationToken, StringResource strRes, IndexCustomizer indexCustomizer,
            PreviousBackupMountFactory previousBackupMountFactory, String snapshotPath, BaseBackupInfo baseBackupInfo,
            CalculatorFunctions calculatorFunctions, ProgressTracker<BackupProgress> progressTracker,
            Functions backupCalculatorFunctions, SnapshotSetFactory snapshotSetFactory, BackupDate backupDate,
            BackupSetScriptDecorator<BackupSnapshotSet> backupSetScriptDecorator) {
        this.telemetrySession = telemetrySession;
        this.securityServiceProvider = securityServiceProvider;
        // Only mountPointOutputFactory, lastBackupInfo and strRes are null-checked. Every other
        // argument is stored as given. snapshotPath may be null on purpose, because
        // createMountPointAccumulator tests it.
        this.mountPointOutputFactory = Preconditions.checkNotNull(mountPointOutputFactory, "mountPointOutputFactory");
        this.lastBackupInfo = Preconditions.checkNotNull(lastBackupInfo, "lastBackupInfo");
        this.backupContext = backupContext;
        this.cancellationToken = cancellationToken;
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.indexCustomizer = indexCustomizer;
        this.configuration = configuration;
        this.previousBackupMountFactory = previousBackupMountFactory;
        this.snapshotPath = snapshotPath;
        this.baseBackupInfo = baseBackupInfo;
        this.issueHandler = issueHandler;
        this.storageSystem = storageSystem;
        this.volumeChecksFunction = volumeChecksFunction;
        this.progressTracker = progressTracker;
        this.calculatorFunctions = calculatorFunctions;
        this.backupCalculatorFunctions = backupCalculatorFunctions;
        this.snapshotSetFactory = snapshotSetFactory;
        this.backupDate = backupDate;
        this.backupSetScriptDecorator = backupSetScriptDecorator;
        // Built from the constructor parameters rather than the fields, and shares the two volume
        // sets by reference rather than copies.
        this.commonBackupCalculator = new CommonBackupCalculator(strRes, storageSystem, lastBackupInfo, configuration,
                backupCalculatorFunctions, removedVolumes, missingVolumes, progressTracker);
    }

    @Override
    public SelectionSpec getSelectionSpec(SnapshotClient snapshotClient, Iterable<Volume> volumes,
            CancellationToken cancellationToken) {
        // Delegates to the extended ScanConfiguration method, adding this calculator's
        // issueHandler.
        return configuration.getSelectionSpec(snapshotClient, volumes, issueHandler, cancellationToken);
    }

    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
            BackupSnapshotSet backupSnapshotSet, Volume volume, TreePath mountPoint) {
        return commonBackupCalculator.createMountPointRedirectionFunction(backupSnapshotSet, volume, mountPoint);
    }

    @Override
    public SnapshotClient createSnapshotClient() {
        // The returned client's only abstract method is an empty body. Snapshots are made through
        // snapshotSetFactory in createSnapshotSet, not through this client.
        return () -> {
        };
    }

    @Override
    public void initializeVolumeSnapshots(SnapshotClient snapshotClient) {
        // no op
    }

    @Override
    public BackupSnapshotSet createSnapshotSet(SnapshotCreationData<SnapshotClient> snapshotCreationData)
            throws CalculationExecutionException {
        // Volumes that no inclusion root reaches, directly or through a mount below an inclusion,
        // are left out of the snapshot set.
        List<Volume> volumesWithSelections = getVolumesWithSelections(snapshotCreationData);
        volumesWithSelections.forEach(this::logVolumeWithSelection);

        // The factory receives the backup date as a string, and the decorator then attaches
        // execution scripts to the set it creates.
        return backupSetScriptDecorator
                .addExecutionScripts(snapshotSetFactory.create(volumesWithSelections, backupDate.asString()));
    }

    private void logVolumeWithSelection(Volume v) {
        LOGGER.debug("Volume {} has items that are included in the backup selection", v.getName());
    }

    /**
     * Flattens the included roots into a path-to-volume map and narrows the selection spec to the
     * filter's two-method interface. The filter throws IllegalArgumentException if an inclusion
     * has no mount at or above it.
     */
    private List<Volume> getVolumesWithSelections(SnapshotCreationData<SnapshotClient> snapshotCreationData) {
        return VolumesWithDirectSelectionFilter.apply(getMountVolumeMap(snapshotCreationData),
                filterSelectionSpec(snapshotCreationData));
    }

    private VolumesWithDirectSelectionFilter.SelectionSpec filterSelectionSpec(
            SnapshotCreationData<SnapshotClient> snapshotCreationData) {
        // Every call re-reads snapshotCreationData.getSelectionSpec() rather than caching it.
        return new VolumesWithDirectSelectionFilter.SelectionSpec() {
            @Override
            public Iterable<InclusionEntry> listInclusionRoots() {
                return snapshotCreationData.getSelectionSpec().listInclusionRoots();
            }

            @Override
            public InclusionResult isIncluded(SelectionNode node) {
                return snapshotCreationData.getSelectionSpec().isIncluded(node);
            }
        };
    }

    /**
     * A TreeMap is required because the filter walks parents with get and looks up deeper mounts
     * with tailMap. A volume with several mount paths gets one key per path. If two volumes list
     * the same path, put keeps whichever is iterated last.
     */
    private TreeMap<TreePath, Volume> getMountVolumeMap(SnapshotCreationData<SnapshotClient> snapshotCreationData) {
        TreeMap<TreePath, Volume> mountVolumeMap = new TreeMap<>();
        for (Map.Entry<Volume, List<TreePath>> entry : snapshotCreationData.getIncludedRoots().entrySet()) {
            List<TreePath> mountsForVolume = entry.getValue();
            Volume volume = entry.getKey();
            mountsForVolume.forEach(mount -> mountVolumeMap.put(mount, volume));
        }
        return mountVolumeMap;
    }

    @Override
    public BackupAccumulator createMountPointAccumulator(Volume volume, TreePath mountPoint,
            SelectionSpec selectionSpec) {
        // Scan errors are reported through a logger that is given this mount point's selection
        // model.
        Consumer<ScanError> scanErrorConsumer = new ScanErrorLogger(strRes, selectionSpec.getSelectionModel());
        // The tracker starts from the configured feature selections and an empty map. It is kept
        // in featureSelectionServiceSummaryTrackers so the stats can be saved after the scan.
        FeatureSelectionServiceSummaryTracker featureSelectionSummaryTracker = new FeatureSelectionServiceSummaryTracker(
                configuration.getFeatureStatsAccumulatorService().getFeatureSelections(), Collections.emptyMap());
        featureSelectionServiceSummaryTrackers.add(featureSelectionSummaryTracker);

        // The third argument is a consumer that ignores its input. Items are fed to the tracker.
        // The boolean is true exactly when snapshotPath is non-null. Each accumulator gets its own
        // HardLinkReferenceRegistry, so hard link references are not shared between mount points.
        return new BackupAccumulator(mountPoint, scanErrorConsumer, pec -> {
        }, featureSelectionSummaryTracker::addItem, snapshotPath != null, new HardLinkReferenceRegistry());

    }

    @Override
    public TreeEntrySystem getVolumeTreeEntrySystem(Volume volume, TreePath mount,
            Function<TreePath, TreePath> redirectionFunction) {
        return SnapshotUtils.getVolumeTreeEntrySystem(storageSystem, volume, mount, redirectionFunction, strRes);
    }

    @Override
    public Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(SelectionSpec selectionSpec,
            Iterable<Volume> volumes) {
        return commonBackupCalculator.findVolumeMountPointRoots(selectionSpec, volumes);
    }

    @Override
    public boolean volumesHaveFatalIssues(SelectionSpec selectionSpec, Iterable<Volume> volumes) {
        // The predicate count > 0L makes a single reported issue enough for the volumes to count
        // as having fatal issues.
        return calculatorFunctions.volumesHaveFatalIssues(selectionSpec, volumes, count -> count > 0L,
                volumeChecksFunction);
    }

    @Override
    public Set<Device> getDeviceSet(Iterable<Volume> volumes) {
        // Passes the removed-mount-point device as the extra device set. That same device is what
        // getDevicesToAcquireForVolume returns for volumes in removedVolumes.
        return calculatorFunctions.getDeviceSet(volumes,
                Collections.singleton(CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE));
    }

    @Override
    public AbstractStageManager<BackupProgress, BackupResult, BackupAccumulator> createStageManager(
            BackupSnapshotSet backupSnapshotSet) {
        OpenFileHandles openFileHandles = backupCalculatorFunctions.getOpenFileHandles();
        BackupStageManagerFactory stageManagerServiceFactory = configuration.getStageManagerServiceFactory();
        ExclusiveWriteAccessCheck exclusiveWriteAccessCheck = storageSystem.getExclusiveWriteAccessCheck();
        // Passes this calculator itself as the callback. Deduplication support per volume is
        // answered by the snapshot set. The last lambda returns Optional.empty() for every mount
        // point descriptor.
        return stageManagerServiceFactory.createService(this, telemetrySession, previousBackupMountFactory,
                mountPointOutputFactory, lastBackupInfo, securityServiceProvider, configuration, cancellationToken,
                baseBackupInfo, backupContext.getBackupDateInSeconds(), openFileHandles, exclusiveWriteAccessCheck,
                backupSnapshotSet::isVolumeDeduplicationSupported, mountPointDescriptor -> Optional.empty());
    }

    @Override
    public void shutdownVolumeSnapshots(SnapshotClient snapshotClient, BackupSnapshotSet backupSnapshotSet,
            CancellationToken cancellationToken) {
        // Finishes the set with the caller's cancellation token. releaseVolumeSnapshots does the
        // same with the stored token.
        backupSnapshotSet.done(cancellationToken);
    }

    @Override
    public void saveFeatureSelectionStats() {
        backupCalculatorFunctions.saveFeatureSelectionStats(featureSelectionServiceSummaryTrackers);
    }

    @Override
    public void createPostScanCalculations(Iterable<Volume> volumes, int numberOfMountPointCalculations,
            Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> volumeMountPointCalculations,
            Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> volumeMountPointReScanCalculations)
            throws CalculationExecutionException, InterruptedException {
        // Passes this so that the common calculator can call back into the methods here while
        // building the calculations.
        commonBackupCalculator.createPostScanCalculations(volumes, numberOfMountPointCalculations,
                volumeMountPointCalculations, volumeMountPointReScanCalculations, this);
    }

    @Override
    public Iterable<Device> getDevicesToAcquireForVolume(Volume volume) {
        // Missing is tested before removed, so a volume in both sets acquires only the
        // missing-mount-point device. A volume in neither set acquires its own devices.
        if (missingVolumes.contains(volume)) {
            return Collections.singleton(CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE);
        }
        if (removedVolumes.contains(volume)) {
            return Collections.singleton(CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE);
        }
        return volume.getDevices();
    }

    @Override
    public void releaseVolumeSnapshots(SnapshotClient snapshotClient, BackupSnapshotSet backupSnapshotSet) {
        // A null set is accepted and ignored. The stored cancellationToken is used rather than a
        // parameter.
        if (backupSnapshotSet != null) {
            backupSnapshotSet.done(cancellationToken);
        }
    }

    @Override
    public IndexCustomizer getMountPointIndexCustomizer() {
        return indexCustomizer;
    }

    @Override
    public BackupContext getBackupContext() {
        return backupContext;
    }

    /**
     * Adds nothing to the common functions. It exists so the constructor can take the type under
     * this class's name.
     */
    interface Functions extends CommonBackupCalculator.Functions {
    }

    /**
     * Adds the selection spec lookup that getSelectionSpec forwards to, with the issue handler
     * supplied by this calculator.
     */
    public interface ScanConfiguration extends BackupCalculatorScanConfiguration {
        SelectionSpec getSelectionSpec(SnapshotClient snapshotClient, Iterable<Volume> volumes,
                IssueHandler issueHandler, CancellationToken cancellationToken);
    }
}
