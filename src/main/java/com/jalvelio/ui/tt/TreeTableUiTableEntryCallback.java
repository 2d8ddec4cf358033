package com.jalvelio.ui.tt;

/**
 * Receives the events that any entry, table entries included, sends to its parent.
 */
public interface TreeTableUiTableEntryCallback<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                               TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                               TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> {
    /**
     * Called when the selection state of the entry changed.
     */
    void onStateChanged(BaseEntry entry);
}
