/*
 * Fans each restore tracker callback out to a list of trackers that can grow while callbacks are
 * being forwarded.
 */
package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Forwards every callback to the trackers added to it, in the order they were added.
 */
public class DelegatingRestoreExecutionTracker implements RestoreExecutionTracker {

    /**
     * Copy-on-write, so forwarding iterates over a snapshot: a tracker added during a callback
     * does not receive that callback, and no ConcurrentModificationException arises.
     */
    private final List<RestoreExecutionTracker> trackers = new CopyOnWriteArrayList<>();

    public void add(RestoreExecutionTracker tracker) {
        // Null is rejected here so forwarding never has to check for it.
        trackers.add(Preconditions.checkNotNull(tracker, "tracker"));
    }

    /**
     * An exception thrown by one tracker stops the call before it reaches the trackers after it.
     */
    private void forEach(Consumer<RestoreExecutionTracker> call) {
        for (RestoreExecutionTracker tracker : trackers) {
            call.accept(tracker);
        }
    }

    @Override
    public void item(TreePath path) {
        forEach(t -> t.item(path));
    }

    @Override
    public void node(TreePath path) {
        forEach(t -> t.node(path));
    }

    @Override
    public void itemLink(TreePath path) {
        forEach(t -> t.itemLink(path));
    }

    @Override
    public void nodeLink(TreePath path) {
        forEach(t -> t.nodeLink(path));
    }

    @Override
    public void itemError(TreePath path) {
        forEach(t -> t.itemError(path));
    }

    @Override
    public void nodeError(TreePath path) {
        forEach(t -> t.nodeError(path));
    }

    @Override
    public void itemLinkError(TreePath path) {
        forEach(t -> t.itemLinkError(path));
    }

    @Override
    public void nodeLinkError(TreePath path) {
        forEach(t -> t.nodeLinkError(path));
    }
}
