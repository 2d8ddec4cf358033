package com.jalvelio.ui.tt;

/**
 * Receives the structural events that tree entries send to their parent.
 */
public interface TreeTableUiTreeEntryCallback<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                              TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                              TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> {
    /**
     * Called when a tree child was inserted under the parent at the given index.
     */
    void onChildInserted(TreeEntry parent, int index, TreeEntry child);

    /**
     * Called when the given tree child at the given index was removed from the parent.
     */
    void onChildRemoved(TreeEntry parent, int index, TreeEntry child);

    /**
     * Called when the children below the entry were replaced.
     */
    void onStructureChanged(TreeEntry subTreeRoot);
}
