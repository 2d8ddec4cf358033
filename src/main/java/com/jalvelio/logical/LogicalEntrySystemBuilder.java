/*
 * Collects item and node paths into a logical tree under a pathless root, then builds a
 * LogicalEntrySystem over the given backing system.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.google.common.base.Preconditions;

public class LogicalEntrySystemBuilder {
    private final TreeEntrySystem entrySystem;
    private final LogicalInternalNodeBuilder root;

    public LogicalEntrySystemBuilder(TreeEntrySystem entrySystem) {
        Preconditions.checkNotNull(entrySystem, "entrySystem");

        this.entrySystem = entrySystem;
        root = new LogicalInternalNodeBuilder();
    }

    public LogicalEntrySystemBuilder addItem(TreePath path) {
        // Position 1 makes the root store a one-element path directly, or route a longer path
        // through its one-element prefix. Adding the same path twice throws IllegalStateException.
        root.add(1, new LogicalItemBuilder(path));
        return this;
    }

    public LogicalEntrySystemBuilder addNode(TreePath path) {
        root.add(1, new LogicalNodeBuilder(path));
        return this;
    }

    public LogicalEntrySystem build() {
        return new LogicalEntrySystem(entrySystem, root.build(entrySystem));
    }
}
