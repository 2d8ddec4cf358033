/*
 * Presents several provider-specific snapshot sets as one backup snapshot set. start, done and
 * abort are forwarded to every delegate in list order. Mount point redirection is routed to the
 * single delegate that owns the volume, or leaves paths unchanged when no delegate does.
 */
package com.talrotro.volsnap.delegating;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingBackupSnapshotSet implements BackupSnapshotSet {
    // Class logger
    private static final Logger log = LoggerFactory.getLogger(DelegatingBackupSnapshotSet.class);

    // Delegate snapshot sets
    private final List<BackupSnapshotSet> delegates;

    // A map of volume names to snapshot sets, used when mapping mount points
    private final Map<String, BackupSnapshotSet> delegatesByVolume;

    /**
     * Both collections are stored as given; the factory fills delegatesByVolume with the same
     * instances it puts in delegates.
     */
    DelegatingBackupSnapshotSet(List<BackupSnapshotSet> delegates, Map<String, BackupSnapshotSet> delegatesByVolume) {
        this.delegates = delegates;
        this.delegatesByVolume = delegatesByVolume;
    }

    @Override
    public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
        // Returns false for every mount point without asking the delegates.
        return false;
    }

    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume, TreePath mountPoint, FileRedirectTracker fileRedirectTracker) {
        // If a delegate is found, the request is passed to it for resolution
        BackupSnapshotSet delegate = delegatesByVolume.get(volume.getName());
        if (delegate != null) {
            return delegate.createMountPointRedirectionFunction(volume, mountPoint, fileRedirectTracker);
        }

        // Otherwise we return an identity function
        return Optional.of(Function.identity());
    }

    @Override
    public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
        for (BackupSnapshotSet delegate : delegates) {
            // Checked before each delegate, so a cancellation stops further snapshots from being
            // created; delegates already started are not undone here.
            cancellationToken.check();
            delegate.start(cancellationToken);
        }

        // Runs only after every delegate has started, which gives a test a point at which all
        // snapshots exist.
        pauseForTestingAfterSnapshotCreation();
    }

    /**
     * Blocks only when the system property com.talrotro.volsnap.waitForFileAfterCreatingSnapshots
     * names a file; it waits up to 60 seconds, polling every 100 ms, for it to exist.
     */
    private void pauseForTestingAfterSnapshotCreation() {
        final int MAX_WAIT_SECONDS = 60;

        String waitForFile = System.getProperty("com.talrotro.volsnap.waitForFileAfterCreatingSnapshots");
        if (waitForFile != null) {
            log.info("Waiting for {} to be created, or {}s", waitForFile, MAX_WAIT_SECONDS);
            Path p = Paths.get(waitForFile);
            long startMs = System.currentTimeMillis();
            // MAX_WAIT_SECONDS*1000 is 60000 ms, so at 100 ms per sleep the file is checked about
            // 600 times.
            while (System.currentTimeMillis() - startMs < MAX_WAIT_SECONDS*1000) {
                if (Files.exists(p)) {
                    log.info("Found {}, continuing", waitForFile);
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    log.info("Interrupted waiting for {} to be created", waitForFile);
                    // Restores the interrupt flag so callers can still see it; start itself then
                    // returns normally.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            // A timeout is not an error; start continues as if the file had appeared.
            log.info("Timed out waiting for {} to be created, continuing", waitForFile);
        }
    }

    @Override
    public void done(CancellationToken cancellationToken) {
        for (BackupSnapshotSet delegate : delegates) {
            // There is no token check between delegates, so each one's done is called.
            delegate.done(cancellationToken);
        }
    }

    @Override
    public void abort(CancellationSource source) throws InterruptedException {
        for (BackupSnapshotSet delegate : delegates) {
            // An InterruptedException from one delegate propagates at once, and the remaining
            // delegates are not aborted.
            delegate.abort(source);
        }
    }
}
