/*
 * Identifies a container node by its tree path alone. The path is required, equality and hash code
 * follow the path, and accept hands the node to the node overload of a SelectionEntryVisitor.
 */
package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * A selection node is a container (e.g. file system folder) identified by its path.
 */
public class SelectionNode implements SelectionEntry, Selectable {
    private final TreePath path;

    public SelectionNode(TreePath path) {
        // A null path throws IllegalArgumentException, so equals and hashCode can use the path
        // without null checks.
        if (null == path) {
            throw new IllegalArgumentException("path null");
        }

        this.path = path;
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    @Override
    public void accept(SelectionEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectionNode that = (SelectionNode)o;

        if (!path.equals(that.path)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
