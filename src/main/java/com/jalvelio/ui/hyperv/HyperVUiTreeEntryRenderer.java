/*
 * Picks a cell renderer for each node by letting the node accept the shared visitor, which stores
 * the renderer for that node type. It then hands the drawing to that renderer.
 */
package com.jalvelio.ui.hyperv;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

class HyperVUiTreeEntryRenderer implements TreeCellRenderer {

  private final HyperVUiTreeEntryRendererVisitor visitor;

  public HyperVUiTreeEntryRenderer(HyperVUiTreeEntryRendererVisitor visitor) {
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

    HyperVUiTreeEntry view = (HyperVUiTreeEntry) value;
    // Each visit overwrites the visitor's renderer field, so the accept call and the getRenderer
    // call must run back to back for the same node.
    view.accept(visitor);
    TreeCellRenderer renderer = visitor.getRenderer();
    return renderer.getTreeCellRendererComponent(tree,
        view,
        selected,
        expanded,
        leaf,
        row,
        hasFocus);
  }
}
