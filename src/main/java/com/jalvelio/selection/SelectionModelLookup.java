package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * Paths passed in are relative to this lookup's own root.
 */
public interface SelectionModelLookup {
    /**
     * A selection model that provides selection for subtrees in the tree which is the root path of the selection model.
     * This method returns the selection model for the given path in the shifted context - the user does thus not have to
     * know the entire absolute path.
     *
     * @param relativePath Path to get the model for, shifted to the own root.
     */
    SelectionModel getSelectionModel(TreePath relativePath);
}
