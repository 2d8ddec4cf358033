package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * Anything a filter can inspect through its path.
 */
public interface Selectable {
    /**
     * Get the path on which the selection is to be applied.
     */
    TreePath getPath();
}
