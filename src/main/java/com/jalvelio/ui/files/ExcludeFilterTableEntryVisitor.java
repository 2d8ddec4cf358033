/*
 * Applies a name filter's exclusion to nodes only. Passing an item throws, so callers must send
 * only nodes.
 */
package com.jalvelio.ui.files;

import com.jalvelio.selection.ItemNameFilter;

class ExcludeFilterTableEntryVisitor implements FilesUiTableEntryVisitor {

    private final ItemNameFilter filter;

    ExcludeFilterTableEntryVisitor(ItemNameFilter filter) {
        this.filter = filter;
    }

    @Override
    public void visit(FilesUiItem item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void visit(FilesUiNode node) {
        node.exclude(filter);
    }

}
