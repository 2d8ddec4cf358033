/*
 * Builder for inner nodes that inserts entries by path. It creates any missing intermediate nodes
 * on the way down, then builds the children in insertion order.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

class LogicalInternalNodeBuilder extends LogicalEntryBuilder {
    /**
     * Kept in insertion order; build keeps that order, which becomes the order of the logical
     * listing.
     */
    private final List<LogicalEntryBuilder> entries = Lists.newArrayList();

    LogicalInternalNodeBuilder() {
    }

    LogicalInternalNodeBuilder(TreePath path) {
        super(path);
    }

    private LogicalEntryBuilder find(TreePath path) {
        for (LogicalEntryBuilder entry : entries) {
            if (entry.getPath().equals(path))
                return entry;
        }

        return null;
    }

    @Override
    void add(int pathPosition, LogicalEntryBuilder entry) {
        // The entry belongs directly here when its path length equals the position. For example,
        // adding a/b/c from the root at position 1 creates or reuses a, then a/b at 2, and stores
        // the entry under a/b at 3.
        if (pathPosition == entry.getPath().getElementCount()) {
            // Also fires when a path is added after a longer path already created it as an
            // intermediate node.
            Preconditions.checkState(find(entry.getPath()) == null, "duplicate entries not allowed");

            entries.add(entry);
        } else {
            TreePath parentPath = entry.getPath().subPath(0, pathPosition);
            LogicalEntryBuilder parentEntry = find(parentPath);

            if (parentEntry == null) {
                parentEntry = new LogicalInternalNodeBuilder(parentPath);
                entries.add(parentEntry);
            }

            // If the prefix is already an item builder, its add throws
            // UnsupportedOperationException.
            parentEntry.add(pathPosition + 1, entry);
        }
    }

    @Override
    LogicalInternalNode build(TreeEntrySystem entrySystem) {
        ImmutableList.Builder<LogicalEntry> children = ImmutableList.builder();
        for (LogicalEntryBuilder entry : entries) {
            children.add(entry.build(entrySystem));
        }

        return new LogicalInternalNode(entrySystem, getPath(), children.build());
    }
}
