/*
 * Adapts a disk size scan to the generic Calculator contract, using VSS for snapshots: the driving
 * calculator asks it in turn for the selection spec, the snapshot client and set, mount point
 * redirections, per-mount-point accumulators, tree entry systems and finally the stage manager.
 * Most calls forward to the injected SizeScanConfiguration or CalculatorFunctions with some
 * arguments fixed here. The removedVolumes and missingVolumes sets are shared state: they suppress
 * mount point redirection, and the same set instances are handed to the stage manager factory.
 * fileShareClient is opened in createSnapshotSet and closed in releaseVolumeSnapshots, so both run
 * against one calculator instance.
 */
package com.jalvelio.size.calculation;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.VolumeMountPointInclusionRootsFinder;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.ScanErrorLogger;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.size.SizeAccumulator;
import com.jalvelio.size.SizeProgress;
import com.jalvelio.size.SizeResult;
import com.jalvelio.size.SizeScanConfiguration;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.stage.manager.factories.SizeCalculationStageManagerFactory;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vsstypes.VssBackupType;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public class SizeCalculator implements Calculator<SizeProgress, SizeResult, SizeAccumulator, VssBackupSet, VssClient> {

    /**
     * Upper bound on largest items, passed unchanged to every SizeAccumulator and to the stage
     * manager factory.
     */
    private final int largestItemCount;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final SizeScanConfiguration configuration;
    /**
     * Volumes listed here or in missingVolumes get no mount point redirection; the instances
     * themselves go to the stage manager factory, so they are not replaced after construction.
     */
    private final Set<Volume> removedVolumes = Sets.newHashSet();
    private final Set<Volume> missingVolumes = Sets.newHashSet();
    private final IssueHandler issueHandler;
    private final CalculatorFunctions calculatorFunctions;
    private final StorageSystem storageSystem;
    private final Function<SelectionModel, VolumeCheck> volumeChecksFunction;

    /**
     * The only mutable field: assigned in createSnapshotSet and closed in releaseVolumeSnapshots,
     * so it is null until a snapshot set has been created.
     */
    private VssClient fileShareClient;

    public SizeCalculator(final int largestItemCount,
                          final CancellationToken cancellationToken,
                          final StringResource strRes,
                          final SizeScanConfiguration configuration,
                          final IssueHandler issueHandler,
                          final CalculatorFunctions calculatorFunctions,
                          final StorageSystem storageSystem,
                          final Function<SelectionModel, VolumeCheck> volumeChecksFunction) {
        this.largestItemCount = largestItemCount;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.configuration = configuration;
        this.issueHandler = issueHandler;
        this.storageSystem = storageSystem;
        this.volumeChecksFunction = volumeChecksFunction;
        this.calculatorFunctions = calculatorFunctions;
    }

    @Override
    public SelectionSpec getSelectionSpec(final VssClient snapshotClient,
                                          final Iterable<Volume> volumes,
                                          final CancellationToken cancellationToken) {
        return configuration.getSelectionSpec(snapshotClient, volumes, issueHandler, cancellationToken);
    }

    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(VssBackupSet snapshotSet,
                                                                                      Volume volume,
                                                                                      TreePath mountPoint) {
        // A volume in either set yields an empty Optional, so no redirection function is built
        // from the snapshot set for it.
        if (removedVolumes.contains(volume) || missingVolumes.contains(volume)) {
            return Optional.empty();
        }
        return snapshotSet.createMountPointRedirectionFunction(volume, mountPoint, configuration.getFileRedirectTracker());
    }

    @Override
    public VssClient createSnapshotClient() {
        return configuration.createVssClient(issueHandler);
    }

    @Override
    public void initializeVolumeSnapshots(VssClient snapshotClient) throws CalculationExecutionException, InterruptedException {
        // The writer class ids drive both the flag and the array in the spec: an empty array gives
        // false for the third argument while still passing the empty array.
        UUID[] writers = configuration.getSelectedWriterClassIds();
        snapshotClient.initializeForBackup(
            cancellationToken,
            new VssBackupSpec(
                VssBackupType.FULL,
                configuration.enableBackupBootableSystemState(),
                writers.length > 0,
                writers
            )
        );

        // If cancellation arrived during initializeForBackup, writer features are left
        // unconfigured and the method returns normally rather than throwing.
        if (cancellationToken.isCancelled()) {
            return;
        }

        // Writer features are configured only after backup initialization has finished, on the
        // same snapshot client.
        ScanCalculationSupport.run(() -> configuration.configureVssWriterFeatures(snapshotClient));
    }

    @Override
    public VssBackupSet createSnapshotSet(SnapshotCreationData<VssClient> snapshotCreationData) {
        // A second client, separate from the snapshot client given to initializeVolumeSnapshots,
        // is created here and kept in the field so it can be closed on release.
        fileShareClient = configuration.createVssClient(issueHandler);
        fileShareClient.initializeForBackup(cancellationToken, VssBackupSpec.fileShareBackup());
        // The backup set is started with no components and an empty message resolver, after the
        // file share backup initialization.
        return fileShareClient.startBackupSet(Collections.emptyList(), VssComponentMessageResolver.empty());
    }

    @Override
    public SizeAccumulator createMountPointAccumulator(Volume volume,
                                                       TreePath mountPoint,
                                                       SelectionSpec selectionSpec) {
        // Each accumulator gets its own error logger, built over a selection model from a new
        // editor with no edits applied.
        ScanErrorLogger errorLogger = new ScanErrorLogger(strRes, new BasicLayeredSelectionModelEditor().build());
        // The accumulator is keyed by the mount point it measures and caps its largest item list
        // at largestItemCount.
        return new SizeAccumulator(mountPoint, largestItemCount, errorLogger);
    }

    @Override
    public TreeEntrySystem getVolumeTreeEntrySystem(Volume volume,
                                                    TreePath mount,
                                                    Function<TreePath, TreePath> redirectionFunction) {
        // Forwards to the shared functions with the last argument fixed to true for size scans.
        return calculatorFunctions.getVolumeTreeEntrySystem(volume, mount, redirectionFunction, true);
    }

    @Override
    public Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(SelectionSpec selectionSpec,
                                                                                 Iterable<Volume> volumes) {
        // A new finder is built on every call, using the storage system's tree path factory.
        final VolumeMountPointInclusionRootsFinder finder = new VolumeMountPointInclusionRootsFinder(strRes, storageSystem.getTreePathFactory());
        return finder.find(selectionSpec, volumes);
    }

    @Override
    public boolean volumesHaveFatalIssues(SelectionSpec selectionSpec,
                                          Iterable<Volume> volumes) {
        // The predicate matches only strictly positive values: 0 and negatives do not count, 1
        // does.
        return calculatorFunctions.volumesHaveFatalIssues(
            selectionSpec,
            volumes,
            lo -> lo > 0L,
            volumeChecksFunction
        );
    }

    @Override
    public Set<Device> getDeviceSet(Iterable<Volume> volumes) {
        // No extra entries are added to the device set, only what the volumes supply.
        return calculatorFunctions.getDeviceSet(volumes, Collections.emptyList());
    }

    @Override
    public AbstractStageManager<SizeProgress, SizeResult, SizeAccumulator> createStageManager(VssBackupSet snapshotSet) {
        final SizeCalculationStageManagerFactory stageManagerFactory = configuration.getStageManagerFactory();
        // Passes the live removed and missing sets, the same ones consulted in
        // createMountPointRedirectionFunction.
        return stageManagerFactory.createService(largestItemCount, removedVolumes, missingVolumes);
    }

    @Override
    public void releaseVolumeSnapshots(final VssClient snapshotClient,
                                       final VssBackupSet snapshotSet) {
        // The file share client is closed as well, after the snapshot client
        try (VssClient ignored = fileShareClient) {
            // try-with-resources closes fileShareClient even if this close throws, attaching any
            // second failure as suppressed; a null fileShareClient, when no snapshot set was
            // created, is simply not closed.
            snapshotClient.close();
        }
    }
}
