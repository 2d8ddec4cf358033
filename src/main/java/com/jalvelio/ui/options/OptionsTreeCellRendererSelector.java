/*
 * Picks one of three delegate renderers for each options tree cell: one for categories, one for
 * pages without a category, one for pages inside a category. It then lets that delegate build the
 * component with the unchanged arguments.
 */
package com.jalvelio.ui.options;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

class OptionsTreeCellRendererSelector implements TreeCellRenderer {

    private final TreeCellRenderer categoryTreeCellRenderer;
    private final TreeCellRenderer topPageTreeCellRenderer;
    private final TreeCellRenderer subPageTreeCellRenderer;

    OptionsTreeCellRendererSelector(final TreeCellRenderer categoryTreeCellRenderer,
                                    final TreeCellRenderer topPageTreeCellRenderer,
                                    final TreeCellRenderer subPageTreeCellRenderer) {
        this.categoryTreeCellRenderer = categoryTreeCellRenderer;
        this.topPageTreeCellRenderer = topPageTreeCellRenderer;
        this.subPageTreeCellRenderer = subPageTreeCellRenderer;
    }

    @Override
    public Component getTreeCellRendererComponent(final JTree tree,
                                                  final Object value,
                                                  final boolean selected,
                                                  final boolean expanded,
                                                  final boolean leaf,
                                                  final int row,
                                                  final boolean hasFocus) {
        final TreeCellRenderer renderer;
        // A page whose hasCategory() is false sits at the top level and uses
        // topPageTreeCellRenderer; a page with a category uses subPageTreeCellRenderer.
        if (value instanceof PageTreeNode) {
            final PageTreeNode node = (PageTreeNode) value;
            if (!node.hasCategory()) {
                renderer = topPageTreeCellRenderer;
            } else {
                renderer = subPageTreeCellRenderer;
            }
        } else if (value instanceof CategoryTreeNode) {
            renderer = categoryTreeCellRenderer;
        } else {
            // Any other value gets a new empty label, and no delegate is called.
            return new JLabel();
        }
        return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }

}
