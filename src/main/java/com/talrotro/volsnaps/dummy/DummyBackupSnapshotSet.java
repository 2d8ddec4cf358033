/*
 * Stands in for a real snapshot set: it takes no snapshots and only logs each lifecycle step. At
 * start it also records one label per volume in the shared registry, where the provider's cleanup
 * later drains them. Paths under a mount point are redirected into one configured root directory,
 * with the same mapping for every volume.
 */
package com.talrotro.volsnaps.dummy;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnaps.dummy.config.DummyProviderIntegratedConfig;

import java.io.File;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyBackupSnapshotSet implements BackupSnapshotSet {
    private static final Logger log = LoggerFactory.getLogger(DummyBackupSnapshotSet.class);
    private final TreePath redirectPath;
    private final DummySnapshotRegistry registry;
    private final DummyProviderIntegratedConfig config;
    /**
     * This is the builder's own set object, so names added to that builder after build also show
     * up here.
     */
    private final Set<String> volumes;
    private final String backupDate;

    DummyBackupSnapshotSet(TreePath redirectPath, DummySnapshotRegistry registry,
                           DummyProviderIntegratedConfig config, Set<String> volumes, String backupDate) {
        this.redirectPath = redirectPath;
        this.registry = registry;
        this.config = config;
        this.volumes = volumes;
        this.backupDate = backupDate;
    }

    @Override
    public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
        return false;
    }

    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume,
                TreePath mountPoint, FileRedirectTracker fileRedirectTracker) {
        return Optional.of(p -> {
            // Appends the sub-path from index 1 to getElementCount() onto the redirect root, so
            // the element at index 0 of the incoming path is not carried over. The volume, mount
            // point and tracker arguments are not consulted.
            TreePath redir = redirectPath.append(p.subPath(1, p.getElementCount()));
            log.trace("Redirect {} -> {}", p.getDisplayPath(File.separator), redir.getDisplayPath(File.separator));
            return redir;
        });
    }

    @Override
    public void start(CancellationToken cancellationToken) {
        log.info("Starting snapshot of {}", String.join(", ", volumes));
        volumes.forEach(volName -> {
            // The label is the volume name, " @ ", then the backup date: volume "data" with
            // backupDate "b1" gives "data @ b1". The cancellation token is not checked, so every
            // volume in the set is recorded.
            registry.add(String.format("%s @ %s", volName, backupDate));
            log.info("    Dreaming up snapshot of {}", volName);
        });
    }

    /**
     * Like abort, this only logs. Labels recorded in start stay in the registry until the
     * provider's cleanup drains them.
     */
    @Override
    public void done(CancellationToken cancellationToken) {
        log.info("Done dreaming up snapshot of {}", String.join(", ", volumes));
    }

    @Override
    public void abort(CancellationSource source) {
        log.info("Aborting dreaming up snapshot of {}", String.join(", ", volumes));
    }
}
