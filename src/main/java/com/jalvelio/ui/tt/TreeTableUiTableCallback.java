/*
 * Notifications the table side receives when a tree entry's structure or state changes, or when a
 * child entry's state changes.
 */
package com.jalvelio.ui.tt;

public interface TreeTableUiTableCallback<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                          TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                          TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> {
    void onStructureChanged(TreeEntry parent);
    void onStateChanged(TreeEntry node);
    void onChildStateChanged(BaseEntry baseEntry);
}
