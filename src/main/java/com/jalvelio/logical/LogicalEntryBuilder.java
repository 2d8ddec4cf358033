/*
 * Mutable counterpart of LogicalEntry, used to assemble the tree before build turns it into
 * immutable nodes.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.google.common.base.Preconditions;

abstract class LogicalEntryBuilder {
    private final TreePath path;

    /**
     * The no-argument form creates the pathless root; every other builder needs a non-null path.
     */
    protected LogicalEntryBuilder() {
        path = null;
    }

    protected LogicalEntryBuilder(TreePath path) {
        Preconditions.checkNotNull(path);

        this.path = path;
    }

    TreePath getPath() {
        return path;
    }

    abstract void add(int pathPosition, LogicalEntryBuilder entry);

    abstract LogicalEntry build(TreeEntrySystem entrySystem);
}
