/*
 * Stands for a dump directory with its subtree, by the directory's tree path; accept calls the
 * visitor's node overload.
 */
package com.jalvelio.common.dump;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

/**
 * A directory taken as a whole, with everything below it.
 */
public final class DumpNode implements DumpEntry {

    private final TreePath path;

    public DumpNode(TreePath path) {
        // Null is rejected here, so equals and hashCode can use the path unchecked.
        this.path = Preconditions.checkNotNull(path, "path");
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    @Override
    public void accept(DumpEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Class comparison keeps a node apart from a DumpItem with the same path.
        if (o == null || getClass() != o.getClass()) return false;
        return path.equals(((DumpNode) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DumpNode{" + path + "}";
    }
}
