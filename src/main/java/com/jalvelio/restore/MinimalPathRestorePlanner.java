/*
 * Pairs a divergence calculator with the mount and restore paths, so that a mount can get both its
 * restore target and its point of divergence. getRestoreTargetPath must be called before
 * getPointOfDivergence, which shrinks the calculator's root list.
 */
package com.jalvelio.restore;

import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.basic.BasicSelectionModel;

class MinimalPathRestorePlanner {

    private final MinimalPathPointOfDivergenceCalculator minimalPathPointOfDivergenceCalculator;
    private final TreePath mountPath;
    private final TreePath restorePath;

    MinimalPathRestorePlanner(BasicSelectionModel selectionModel, TreePath mountPath, TreePath restorePath) {
        this.mountPath = mountPath;
        this.restorePath = restorePath;
        minimalPathPointOfDivergenceCalculator = new MinimalPathPointOfDivergenceCalculator(selectionModel, mountPath);
    }

    int getPointOfDivergence() {
        return minimalPathPointOfDivergenceCalculator.calculateMinPointOfDivergence();
    }

    TreePath getRestoreTargetPath() {
        // The mount's server-share path is nested under the restore path only when the selection
        // is exactly this mount and the mount is a network path.
        if (minimalPathPointOfDivergenceCalculator.restoreFromMount() && NetworkPath.isNetworkPath(mountPath)) {
            return restorePath.append(NetworkPath.getServerSharePath(mountPath));
        }

        return restorePath;
    }
}
