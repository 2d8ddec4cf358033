package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;

/**
 * Builder of a registered node: the node brings its whole subtree along, so nothing can be added
 * below it, like an item.
 */
class LogicalNodeBuilder extends LogicalEntryBuilder {
    LogicalNodeBuilder(TreePath path) {
        super(path);
    }

    @Override
    void add(int pathPosition, LogicalEntryBuilder entry) {
        // Registering a path below a node fails loudly instead of being silently ignored.
        throw new UnsupportedOperationException("a node entry already holds everything below it");
    }

    @Override
    LogicalNode build(TreeEntrySystem entrySystem) {
        return new LogicalNode(entrySystem, getPath());
    }
}
