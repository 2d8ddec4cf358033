/*
 * Immutable event that carries the tree path to navigate to and a flag telling the receiver to
 * refresh; the package-private constructor rejects a null path with a NullPointerException.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

public class NetworkVolumeNavigateToSourceEvent {
    private final TreePath sourcePath;
    private final boolean refresh;

    NetworkVolumeNavigateToSourceEvent(final TreePath sourcePath, final boolean refresh) {
        Preconditions.checkNotNull(sourcePath, "sourcePath");
        this.sourcePath = sourcePath;
        this.refresh = refresh;
    }

    public TreePath getSourcePath() {
        return this.sourcePath;
    }

    public boolean refresh() {
        return this.refresh;
    }
}
