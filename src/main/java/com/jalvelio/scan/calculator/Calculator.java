/*
 * Declares the steps a volume scan plugs in: creating a snapshot client, listing volumes,
 * resolving the selection spec and per-volume mount point roots, building and tearing down a
 * snapshot set, and producing mount point redirections, accumulators and a stage manager. The
 * default teardown methods split the work three ways: shutdown finishes the snapshot set, abort
 * aborts it through a cancellation source, and release closes the client. Snapshot types are
 * generic so each implementation binds its own set and client types.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.CreateMountCalculation;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.talrotro.volsnap.SnapshotClient;
import com.talrotro.volsnap.SnapshotSet;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * ACCUMULATOR must share this interface's PROGRESS and RESULT types, so the accumulators and stage
 * manager an implementation creates all agree on one progress and result family.
 */
public interface Calculator<PROGRESS, RESULT, ACCUMULATOR extends StatisticsAccumulator<PROGRESS, RESULT>,
        SNAPSHOT_SET extends SnapshotSet, SNAPSHOT_CLIENT extends SnapshotClient> extends CreateMountCalculation<ACCUMULATOR> {

    SNAPSHOT_CLIENT createSnapshotClient();

    /**
     * By default every volume the storage system reports is used; overriding is the only way to
     * narrow or reorder the list.
     */
    default Iterable<Volume> listVolumes(StorageSystem storageSystem) { return storageSystem.listVolumes(); }

    Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots( SelectionSpec selectionSpec,
                                                                           Iterable<Volume> volumes );

    /**
     * Bundles the snapshot client, the tree path roots included on each volume and the selection
     * spec into the single argument createSnapshotSet takes.
     */
    interface SnapshotCreationData<C> {
        C getSnapshotClient();
        Map<Volume, List<TreePath>> getIncludedRoots();
        SelectionSpec getSelectionSpec();
    }

    SelectionSpec getSelectionSpec(SNAPSHOT_CLIENT snapshotClient, Iterable<Volume> volumes, CancellationToken cancelToken )
            throws CalculationExecutionException, InterruptedException;

    void initializeVolumeSnapshots(SNAPSHOT_CLIENT snapshotClient) throws CalculationExecutionException, InterruptedException;
    SNAPSHOT_SET createSnapshotSet(SnapshotCreationData<SNAPSHOT_CLIENT> snapshotCreationData) throws CalculationExecutionException, InterruptedException;
    Set<Device> getDeviceSet(Iterable<Volume> volumes);

    /**
     * Does nothing by default; an override receives the maps of pending calculations and
     * estimations keyed by volume, together with the mount point calculation count.
     */
    default void createPostScanCalculations( Iterable<Volume> volumes,
                                             int numberOfMountPointCalculations,
                                             Map<Volume, VolumeMountsCalculation<PROGRESS, RESULT>> pendingCalculations,
                                             Map<Volume, VolumeMountsCalculation<PROGRESS, RESULT>> pendingEstimations)
    throws CalculationExecutionException, InterruptedException { }

    default Iterable<Device> getDevicesToAcquireForVolume( Volume volume ) {
        return volume.getDevices();
    }

    /**
     * The default ignores the client and only marks the snapshot set done with the cancel token;
     * the client is closed separately by releaseVolumeSnapshots.
     */
    default void shutdownVolumeSnapshots( SNAPSHOT_CLIENT snapshotClient, SNAPSHOT_SET snapshotSet, CancellationToken cancelToken )
            throws CalculationExecutionException, InterruptedException {
        snapshotSet.done(cancelToken);
    }

    default void saveFeatureSelectionStats() { }

    /**
     * Unlike shutdown, abort is handed a CancellationSource rather than a token.
     */
    default void abortVolumeSnapshots( SNAPSHOT_SET snapshotSet, CancellationSource cancellationSource )
            throws CalculationExecutionException, InterruptedException {
        snapshotSet.abort( cancellationSource );
    }
    /**
     * The default closes the client without touching the snapshot set.
     */
    default void releaseVolumeSnapshots( SNAPSHOT_CLIENT snapshotClient, SNAPSHOT_SET snapshotSet ) { snapshotClient.close(); }
    /**
     * If this is used as the remap function for
     * CalculatorFunctionsImpl.createMountPointRedirectionMap, an empty result leaves that mount
     * point out of the map.
     */
    Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction( SNAPSHOT_SET snapshotSet, Volume volume, TreePath mountPoint );
    ACCUMULATOR createMountPointAccumulator(Volume volume, TreePath mountPoint, SelectionSpec selectionSpec);
    AbstractStageManager<PROGRESS, RESULT, ACCUMULATOR> createStageManager(SNAPSHOT_SET snapshotSet);
    boolean volumesHaveFatalIssues( SelectionSpec selectionSpec, Iterable<Volume> volumes );
}
