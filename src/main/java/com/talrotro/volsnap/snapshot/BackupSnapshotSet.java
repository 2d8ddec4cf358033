/*
 * Extends a snapshot set with two backup queries: whether deduplication applies at a mount point,
 * and an optional path redirection for a mounted volume.
 */
package com.talrotro.volsnap.snapshot;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.SnapshotSet;

import java.util.Optional;
import java.util.function.Function;

public interface BackupSnapshotSet extends SnapshotSet {
    boolean isVolumeDeduplicationSupported(TreePath mountPoint);

    /**
     * An empty Optional means no redirection function is offered for this volume and mount point.
     */
    Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
            Volume volume,
            TreePath mountPoint,
            FileRedirectTracker fileRedirectTracker);

    /**
     * Forwards both backup queries to the wrapped set, which is also handed to the base decorator;
     * subclasses override only the calls they change.
     */
    abstract class AbstractDecorator extends SnapshotSet.AbstractDecorator implements BackupSnapshotSet {
        private final BackupSnapshotSet decorated;

        protected AbstractDecorator(BackupSnapshotSet decorated) {
            super(decorated);
            this.decorated = decorated;
        }


        @Override
        public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
            return decorated.isVolumeDeduplicationSupported(mountPoint);
        }


        @Override
        public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume, TreePath mountPoint, FileRedirectTracker fileRedirectTracker) {
            return decorated.createMountPointRedirectionFunction(volume, mountPoint, fileRedirectTracker);
        }


    }

}
