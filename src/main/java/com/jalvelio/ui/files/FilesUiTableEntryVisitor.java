/*
 * Separates table entries into items and nodes, as used when clearing an entry's selection state.
 */
package com.jalvelio.ui.files;

interface FilesUiTableEntryVisitor {
    void visit(FilesUiItem item);
    void visit(FilesUiNode node);
}
