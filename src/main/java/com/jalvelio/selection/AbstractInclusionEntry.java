package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * Path identity shared by the two inclusion entry kinds: two entries are equal when they are of
 * the same kind and have the same path.
 */
abstract class AbstractInclusionEntry implements InclusionEntry {
    private final TreePath path;

    /**
     * Package-private, so only this package can add entry kinds.
     */
    AbstractInclusionEntry(TreePath path) {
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return path.equals(((AbstractInclusionEntry)o).path);
    }

    @Override
    public int hashCode() {
        // The class hash is mixed in, so an item and a node at the same path usually hash apart,
        // and they never compare equal.
        return 31 * getClass().hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{path=" + path + '}';
    }
}
