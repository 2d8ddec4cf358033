package com.jalvelio.ui.tt;

/**
 * All events that an entry relays up the tree: state changes and structural changes.
 */
public interface TreeTableUiTreeCallback<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                         TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                         TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends TreeTableUiTableEntryCallback<BaseEntry, TreeEntry, TableEntry>,
        TreeTableUiTreeEntryCallback<BaseEntry, TreeEntry, TableEntry> {
}
