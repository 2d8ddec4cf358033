/*
 * Treats a mount point path with exactly one element as the root.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.treepath.TreePath;

public class IndexConventions {
    public static boolean isRootNode(TreePath mountPoint) {
        return mountPoint.getElementCount() == 1;
    }
}
