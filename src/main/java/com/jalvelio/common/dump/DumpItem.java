/*
 * Stands for one dump file by its tree path alone; equality, hash and text all follow the path.
 */
package com.jalvelio.common.dump;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

/**
 * A single file written by a dump.
 */
public final class DumpItem implements DumpEntry {

    private final TreePath path;

    public DumpItem(TreePath path) {
        // Rejecting null here lets equals and hashCode use the path without checks.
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
        // Comparing classes keeps an item from ever equalling a DumpNode at the same path.
        if (o == null || getClass() != o.getClass()) return false;
        return path.equals(((DumpItem) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DumpItem{" + path + "}";
    }
}
