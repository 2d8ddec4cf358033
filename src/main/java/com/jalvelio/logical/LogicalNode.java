package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

/**
 * A registered node: unlike an intermediate node, it exposes everything below it exactly as the
 * wrapped entry system has it; its own path is checked as an intermediate node's is.
 */
class LogicalNode extends LogicalInternalNode {
    private final TreeEntrySystem entrySystem;

    LogicalNode(TreeEntrySystem entrySystem, TreePath path) {
        // No children are registered. Everything below this node comes from the wrapped system,
        // not from sub-entries.
        super(entrySystem, path, ImmutableList.of());

        this.entrySystem = entrySystem;
    }

    /**
     * The node's own path must resolve to a node, link or error, as for any registered node; a
     * path below it is looked up unchanged in the wrapped system.
     */
    @Override
    ScanEntry locate(int pathPosition, TreePath path) throws IOException {
        // Only the node's own path takes the inherited check. Any deeper path skips the
        // intermediate tree and goes to the wrapped system with the full path.
        if (pathPosition == path.getElementCount()) {
            return super.locate(pathPosition, path);
        }
        return entrySystem.locate(path);
    }

    /**
     * The node and every container below it list their full contents.
     */
    @Override
    ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException {
        // pathPosition is not used, because below a registered node no filtering by registered
        // children applies.
        return entrySystem.traverse(container);
    }
}
