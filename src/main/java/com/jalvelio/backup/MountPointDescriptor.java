/*
 * Bundles a mount point's type, path, index and index count. The index comes from a supplier that
 * is queried on every getIndex call, so it can change after construction, while the index count is
 * fixed.
 */
package com.jalvelio.backup;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.MountType;

import java.util.function.IntSupplier;

/**
 * Container for mount point information.
 */
public class MountPointDescriptor {

    private final MountType type;
    private final TreePath path;
    private final IntSupplier index;
    private final int indexCount;

    public MountPointDescriptor(MountType type, TreePath mount, IntSupplier index, int indexCount) {
        this.type = type;
        this.path = mount;
        this.index = index;
        this.indexCount = indexCount;
    }

    public MountType getType() {
        return type;
    }

    public TreePath getPath() {
        return path;
    }

    public int getIndex() {
        // Each call asks the supplier again rather than returning a stored number.
        return index.getAsInt();
    }

    public int getIndexCount() {
        return indexCount;
    }
}
