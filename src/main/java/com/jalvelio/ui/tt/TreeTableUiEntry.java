package com.jalvelio.ui.tt;

/**
 * Represents an entry shown in the tree or the table.
 */
public interface TreeTableUiEntry<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>, TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>, TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> {

    /**
     * Returns the parent of this entry in the tree, or {@code null} for the root.
     *
     * @return parent tree entry, or {@code null}
     */
    TreeEntry getParent();

    /**
     * Resets the local (cached) selection state and recursively delegates to all children.
     */
    void resetState();

    /**
     * Binds this entry to a new parent node and registers state-change callbacks.
     * <p>
     * Passing {@code null} for both arguments detaches the entry from the tree.
     *
     * @param parent   the parent node, or {@code null} to detach
     * @param callback receives tree-level change events, or {@code null} to detach
     */
    void treeAttach(TreeEntry parent, TreeTableUiTreeCallback<BaseEntry, TreeEntry, TableEntry> callback);
}
