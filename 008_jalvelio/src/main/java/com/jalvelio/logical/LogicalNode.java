package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreePathNotFoundException;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;

/**
 * A registered node: unlike an intermediate node, it exposes everything below it exactly as the
 * wrapped entry system has it.
 */
class LogicalNode extends LogicalEntry {
    private final TreeEntrySystem entrySystem;

    LogicalNode(TreeEntrySystem entrySystem, TreePath path) {
        super(path);

        this.entrySystem = entrySystem;
    }

    /**
     * The node's own path must resolve to a node, link or error, as for any registered node; a
     * path below it is looked up unchanged in the wrapped system.
     */
    @Override
    ScanEntry locate(int pathPosition, TreePath path) throws IOException {
        if (pathPosition == path.getElementCount()) {
            ScanEntry result = entrySystem.locate(getPath());

            if (result.accept(LogicalInternalNode.SHOULD_RETURN_ENTRY)) {
                return result;
            } else {
                throw new TreePathNotFoundException(path);
            }
        }
        return entrySystem.locate(path);
    }

    /**
     * The node and every container below it list their full contents.
     */
    @Override
    ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException {
        return entrySystem.traverse(container);
    }
}
