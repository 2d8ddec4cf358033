/*
 * Marks any visited table entry, item or node, as excluded through its own exclude.
 */
package com.jalvelio.ui.files;

class ExcludeTableEntryVisitor implements FilesUiTableEntryVisitor {

    @Override
    public void visit(FilesUiItem item) {
        item.exclude();
    }

    @Override
    public void visit(FilesUiNode node) {
        node.exclude();
    }

}
