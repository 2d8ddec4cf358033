package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * A selection item is a leaf (e.g. a file) identified by its path, with the last-modified time
 * that time filters compare against.
 */
public class SelectionItem implements SelectionEntry, Selectable {
    private final TreePath path;
    private final long lastModified;

    public SelectionItem(TreePath path, long lastModified) {
        // Null is rejected up front so equals and hashCode can skip null checks.
        if (null == path) {
            throw new IllegalArgumentException("path null");
        }

        this.path = path;
        this.lastModified = lastModified;
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    /**
     * Last-modified time in milliseconds; Long.MAX_VALUE where it is not known.
     */
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public void accept(SelectionEntryVisitor visitor) {
        // Double dispatch: the static type of this picks the visitor overload for items.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectionItem that = (SelectionItem)o;

        // The time takes part in equality, so the same path with a different last-modified time is
        // a different item.
        return lastModified == that.lastModified && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits, as ItemTimeFilter does by hand.
        return 31 * path.hashCode() + Long.hashCode(lastModified);
    }

    @Override
    public String toString() {
        return "SelectionItem{" +
               "path=" + path +
               ", lastModified=" + lastModified +
               '}';
    }
}
