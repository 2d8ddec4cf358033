/*
 * Turns a mount point into an iterable of scan entries read from one tree entry system. Except
 * when the system is empty, a root mount point yields the root's own entry between listing start
 * and end markers with an empty path, then the walked entries, then a node end. A non-root mount
 * point yields only the walker's entries. If the mount point lookup fails, the result is a fixed
 * four-entry error listing instead of an exception. rescan looks a single item up again.
 */
package com.jalvelio.scan;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ItemPathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalker;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.indexio.IndexConventions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

public class MountPointScanner {
    private final TreeWalkerFactory treeWalkerFactory;
    private final TreeEntrySystem treeEntrySystem;
    private final CancellationToken cancellationToken;

    public MountPointScanner(final TreeWalkerFactory treeWalkerFactory,
                             final TreeEntrySystem treeEntrySystem,
                             final CancellationToken cancellationToken) {
        this.treeWalkerFactory = treeWalkerFactory;
        this.treeEntrySystem = treeEntrySystem;
        this.cancellationToken = cancellationToken;
    }

    /**
     * Each call creates a new walker over the given container, sharing this scanner's entry system
     * and cancellation token.
     */
    private TreeWalker createTreeWalker(final BooleanScanEntryVisitor filter, ScanContainerEntry container) {
        return treeWalkerFactory.create(
                container,
                treeEntrySystem,
                cancellationToken,
                filter,
                true);
    }

    /**
     * Whether the mount point is the root node decides if the root's own entry and its markers are
     * emitted. Either way, an empty entry system yields an empty list.
     */
    public Iterable<ScanEntry> scan(TreePath mountPoint, final BooleanScanEntryVisitor filter) {
        final boolean includeRootNode = IndexConventions.isRootNode(mountPoint);

        if (!includeRootNode) {
            return scanNonRootMount(mountPoint, filter);
        }

        return scanRootMount(mountPoint, filter);
    }

    /**
     * Looks up the item's path again and returns the newly located entry. If the path now leads to
     * anything other than an item, such as a container, ItemPathNotFoundException is thrown. An
     * IOException from locate is passed on unchanged.
     */
    public ScanItem rescan(ScanItem item) throws IOException {
        final TreePath path = item.getPath();
        final ScanEntry scanEntry = treeEntrySystem.locate(path);
        if (!(scanEntry instanceof ScanItem)) {
            throw new ItemPathNotFoundException(path);
        }
        return (ScanItem) scanEntry;
    }

    private Iterable<ScanEntry> scanNonRootMount(TreePath mountPoint, final BooleanScanEntryVisitor filter) {
        // An empty entry system yields no entries at all, not even markers.
        if (treeEntrySystem.isEmpty()) {
            return Collections.emptyList();
        }

        final ScanEntry entry;

        try {
            entry = treeEntrySystem.locate(mountPoint);
        } catch (final IOException ex) {
            // A lookup failure becomes data: a listing start that carries the error's extra, then
            // the error, the listing end and the node end, all at the mount point path.
            final ScanError error = ScanError.forException(mountPoint, ex);

            return Arrays.<ScanEntry>asList(
                    new ScanNodeListingStart(mountPoint, Optional.empty(), error.getExtra()),
                    error,
                    new ScanNodeListingEnd(mountPoint),
                    new ScanNodeEnd(mountPoint));
        }

        // A mount point that resolves to a non-container causes an IllegalStateException.
        Preconditions.checkState(entry instanceof ScanContainerEntry, "container required");

        return createTreeWalker(filter, (ScanContainerEntry) entry);
    }

    private Iterable<ScanEntry> scanRootMount(TreePath mountPoint, BooleanScanEntryVisitor filter) {
        if (treeEntrySystem.isEmpty()) {
            return Collections.emptyList();
        }

        final ScanEntry entry;

        try {
            entry = treeEntrySystem.locate(mountPoint);
        } catch (final IOException ex) {
            // For the root, the markers use the empty path while the error itself keeps the mount
            // point path.
            final TreePath emptyPath = mountPoint.empty();
            final ScanError error = ScanError.forException(mountPoint, ex);

            return Arrays.<ScanEntry>asList(
                    new ScanNodeListingStart(emptyPath, Optional.empty(), error.getExtra()),
                    error,
                    new ScanNodeListingEnd(emptyPath),
                    new ScanNodeEnd(emptyPath));
        }

        Preconditions.checkState(entry instanceof ScanContainerEntry, "container required");

        final TreePath emptyPath = mountPoint.empty();
        final ScanContainerEntry containerEntry = (ScanContainerEntry) entry;

        // Iterables.concat is lazy, so the walker is only iterated when the consumer reaches it.
        // The order is start marker, root entry, listing end, walked entries, node end.
        return Iterables.concat(
                Arrays.<ScanEntry>asList(
                        new ScanNodeListingStart(emptyPath, Optional.empty(), containerEntry.getExtra()),
                        entry,
                        new ScanNodeListingEnd(emptyPath)),
                createTreeWalker(filter, containerEntry),
                Collections.singletonList(new ScanNodeEnd(emptyPath)));
    }
}
