/*
 * Builder for a leaf item. It takes no children, so adding a path beneath an item throws
 * UnsupportedOperationException, and build makes a LogicalItem for its path.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;

class LogicalItemBuilder extends LogicalEntryBuilder {
    LogicalItemBuilder(TreePath path) {
        super(path);
    }

    @Override
    void add(int pathPosition, LogicalEntryBuilder entry) {
        throw new UnsupportedOperationException("children not supported");
    }

    @Override
    LogicalItem build(TreeEntrySystem entrySystem) {
        return new LogicalItem(entrySystem, getPath());
    }
}
