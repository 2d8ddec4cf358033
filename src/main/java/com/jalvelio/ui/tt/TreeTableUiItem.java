package com.jalvelio.ui.tt;

/**
 * Represents a table-view item that may be deleted.
 *
 * @param <TreeEntry>  tree-pane entry type
 * @param <TableEntry> table-view entry type
 * @see TreeTableUiTreeEntry
 */
public interface TreeTableUiItem<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>, TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>, TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry> {

    /**
     * Redeclared here so that items have a deletion flag of their own.
     */
    @Override
    boolean isDeleted();
}
