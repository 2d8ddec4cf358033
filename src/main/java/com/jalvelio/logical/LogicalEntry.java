/*
 * Node of an immutable logical tree that maps chosen paths onto a backing tree; subclasses either
 * resolve a path or open a container listing, starting from a given element position.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Preconditions;

import java.io.IOException;

abstract class LogicalEntry {
    private final TreePath path;

    LogicalEntry(TreePath path) {
        this.path = path;
    }

    TreePath getPath() {
        // Only the root is built without a path, so calling this on the root fails.
        Preconditions.checkState(path != null, "path on root not accessible");

        return path;
    }

    abstract ScanEntry locate(int pathPosition, TreePath path) throws IOException;

    abstract ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException;
}
