/*
 * Runs the LVM snapshots for one backup as a snapshot set: start first creates every snapshot,
 * then reads the LVM volume list once and mounts each snapshot against it. Both done and abort go
 * through close, which reads the volume list again and removes each snapshot, logging failures
 * instead of throwing. While the backup runs, a volume's mount point can be redirected to the
 * mount target of its snapshot.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.MountPointRedirectionFunction;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnaps.lvm.models.LvmVolume;
import com.talrotro.volsnaps.lvm.services.LvmFunctions;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the snapshot functions in build order; start and close walk them in that same order.
 */
class LvmBackupSnapshotSet implements BackupSnapshotSet {
    private static final Logger LOGGER = LoggerFactory.getLogger(LvmBackupSnapshotSet.class);

    private final List<LvmSnapshotFunction> snapshotFunctions;
    private final LvmFunctions lvmFunctions;
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;

    LvmBackupSnapshotSet(List<LvmSnapshotFunction> snapshotFunctions,
                         LvmFunctions lvmFunctions,
                         StringResource strRes,
                         TreePathFactory treePathFactory) {
        this.snapshotFunctions = snapshotFunctions;
        this.lvmFunctions = lvmFunctions;
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
    }

    @Override
    public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
        // LVM snapshots never take part in volume deduplication.
        return false;
    }

    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume,
                                                                                      TreePath mountPoint,
                                                                                      FileRedirectTracker fileRedirectTracker) {
        // Uses the first snapshot function whose volume equals the given one, giving an empty
        // Optional when none does; the mount target is handed over as a supplier and is only
        // parsed into a TreePath when that supplier is called.
        return snapshotFunctions.stream()
                .filter(snap -> snap.getVolume().equals(volume))
                .findFirst()
                .map(snap -> new MountPointRedirectionFunction(mountPoint,
                        () -> treePathFactory.parse(snap.getMountTarget().toString())));
    }

    @Override
    public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
        try {
            // create all snapshots
            for (LvmSnapshotFunction snapshotFunction : snapshotFunctions) {
                snapshotFunction.create();
            }

            // mount all snapshots
            final Collection<LvmVolume> lvmVolumes = lvmFunctions.getVolumes();
            for (LvmSnapshotFunction snapshotFunction : snapshotFunctions) {
                snapshotFunction.mount(lvmVolumes);
            }
        } catch (Exception ex) {
            // Any failure, checked or unchecked, stops the remaining creates or mounts and is
            // rethrown wrapped.
            throw new CalculationExecutionException(ex);
        }
    }

    @Override
    public void done(CancellationToken cancellationToken) {
        close();
    }

    @Override
    public void abort(CancellationSource source) {
        close();
    }

    private void close() {
        try {
            // If listing the volumes fails, no snapshot is removed and only the error is logged.
            final Collection<LvmVolume> lvmVolumes = lvmFunctions.getVolumes();
            for (LvmSnapshotFunction snapshotFunction : snapshotFunctions) {
                // a failure on one snapshot does not stop removal of the others
                try {
                    snapshotFunction.remove(lvmVolumes);
                } catch (Exception ex) {
                    LOGGER.error(strRes.format("lvm.snapshot.close.error.0", snapshotFunction.getSnapshotName()), ex);
                }
            }
        } catch (LvmFunctions.LvmException ex) {
            LOGGER.error(strRes.getString("lvm.snapshot.close.error"), ex);
        }
    }
}
