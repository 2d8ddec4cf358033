/*
 * Renders a files tree cell by dispatching the entry to a shared visitor. The visitor picks a
 * type-specific renderer, and the call goes to that renderer.
 */
package com.jalvelio.ui.files;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

class FilesUiTreeEntryRenderer implements TreeCellRenderer {
    private final FilesUiTreeEntryRendererVisitor visitor;

    FilesUiTreeEntryRenderer(FilesUiTreeEntryRendererVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean selected,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus) {
        // The visitor is stateful: accept records the renderer for this entry and getRenderer
        // reads it back. The two calls must stay in this order, with no other entry visited in
        // between.
        FilesUiTreeEntry view = (FilesUiTreeEntry)value;
        view.accept(visitor);
        TreeCellRenderer renderer = visitor.getRenderer();
        return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
