/*
 * Declares the node type of the entry family, a table entry bound to the same base, tree and table
 * entry types that adds no members.
 */
package com.jalvelio.ui.tt;

public interface TreeTableUiNode<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                 TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                 TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry> {
}
