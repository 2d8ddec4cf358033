/*
 * Clears a table entry: items are removed outright, while nodes are cleared.
 */
package com.jalvelio.ui.files;

class ClearTableEntryVisitor implements FilesUiTableEntryVisitor {

    @Override
    public void visit(FilesUiItem item) {
        item.remove();
    }

    @Override
    public void visit(FilesUiNode node) {
        node.clear();
    }

}
