package com.jalvelio.common.meta;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * One metadata file stored with a backup: its path inside the meta mount and its content.
 * Items are equal when their paths are equal, so a set of items holds at most one item per path
 * and a newer item replaces an older one by remove-then-add.
 */
public final class MetaDataItem {
    private final TreePath path;
    private final byte[] data;

    public MetaDataItem(TreePath path, byte[] data) {
        this.path = Preconditions.checkNotNull(path, "path");
        // A zero-length array is accepted; only null is rejected.
        this.data = Preconditions.checkNotNull(data, "data");
    }

    public TreePath getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The data is ignored: two items with the same path but different content are equal.
        return path.equals(((MetaDataItem) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // The content is shown only as its length and hash, so no bytes reach the log, yet two
        // dumps can still be compared.
        return "MetaDataItem{path=" + path + ", size=" + data.length + ", hash=" + Arrays.hashCode(data) + '}';
    }
}
