package com.jalvelio.common.dump;

import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.google.common.base.Preconditions;

/**
 * Makes the volumes of dump entries known to the storage system: an entry on a network share has
 * its share registered as a network volume, so the backup can reach it. Entries on local volumes
 * need nothing.
 */
public class IncludeDumpEntryVolumeVisitor implements DumpEntryVisitor {

    private final StorageSystem storageSystem;

    public IncludeDumpEntryVolumeVisitor(StorageSystem storageSystem) {
        this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
    }

    @Override
    public void visit(DumpItem item) {
        registerVolume(item.getPath());
    }

    @Override
    public void visit(DumpNode node) {
        registerVolume(node.getPath());
    }

    /**
     * Registering a share twice returns the volume registered first.
     */
    private void registerVolume(TreePath path) {
        // Paths on local volumes need no registration.
        if (NetworkPath.isNetworkPath(path)) {
            // The name of the path's root is registered as the network volume. The storage system
            // handles repeated registration of the same share.
            storageSystem.addNetworkVolume(path.getRoot().getName());
        }
    }
}
