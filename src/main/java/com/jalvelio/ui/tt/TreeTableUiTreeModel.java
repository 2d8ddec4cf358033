package com.jalvelio.ui.tt;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Swing tree model over tree-table entries, able to give the Swing path of any tree entry.
 */
public interface TreeTableUiTreeModel<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                      TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                      TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends TreeModel {

    /**
     * Returns the Swing path from the root to the given entry.
     *
     * @param entry a tree entry of this model
     * @return the path, root first
     */
    TreePath getEntryPath(TreeEntry entry);
}
