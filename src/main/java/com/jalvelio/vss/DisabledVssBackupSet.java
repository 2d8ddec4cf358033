/*
 * Takes the place of a backup set when shadow copies are off. It reports itself disabled and not
 * persistent, and it covers no components or volumes. Start, abort, done, success flags and close
 * all return without doing anything. Two methods throw UnsupportedOperationException: addVolume
 * and getForVolume. Callers must check isVolumeSupported, which is false for every volume, before
 * they call either one.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.snapshot.VssSnapshot;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public class DisabledVssBackupSet implements VssBackupSet {
    /**
     * Each instance gets its own random id, even though no real snapshot set stands behind it.
     */
    private final UUID snapshotSetId = UUID.randomUUID();

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public UUID getId() {
        return snapshotSetId;
    }

    @Override
    public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
        return Collections.emptyList();
    }

    @Override
    public String getVolumeNameForPath(String path) {
        // No volume lookup takes place, and the input comes back as the volume name. Unlike the
        // interface method, this one cannot throw IOException.
        return path;
    }

    @Override
    public boolean isVolumeSupported(String volumeName) {
        return false;
    }

    @Override
    public VssSnapshot addVolume(String volumeName, VssProvider provider) {
        throw new UnsupportedOperationException("vss disabled");
    }

    @Override
    public Optional<VssSnapshot> getForVolume(String volumeName) {
        throw new UnsupportedOperationException("vss disabled");
    }

    @Override
    public void start(CancellationToken cancellationToken) {

    }

    @Override
    public void abort(CancellationSource source) {

    }

    @Override
    public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {

    }

    @Override
    public void done(CancellationToken cancellationToken) {

    }

    /**
     * The result is empty because there is no snapshot set state to serialize.
     */
    @Override
    public Optional<String> saveAsXML() {
        return Optional.empty();
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
        return false;
    }

    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume,
                                                                                      TreePath mountPoint,
                                                                                      FileRedirectTracker fileRedirectTracker) {
        // An empty Optional means no redirection function is offered for any volume, mount point
        // or tracker.
        return Optional.empty();
    }
}
