/*
 * Serves as the single TreeCellRenderer for the Exchange tree. It lets each node pick its concrete
 * renderer by visiting the shared visitor, then delegates all drawing to that renderer.
 */
package com.jalvelio.ui.exchange;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

class ExchangeUiTreeEntryRenderer implements TreeCellRenderer {

  private final ExchangeUiTreeEntryRendererVisitor visitor;

  ExchangeUiTreeEntryRenderer(ExchangeUiTreeEntryRendererVisitor visitor) {
    this.visitor = visitor;
  }

  @Override
  public Component getTreeCellRendererComponent(
      JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

    ExchangeUiTreeEntry view = (ExchangeUiTreeEntry) value;

    // The visitor keeps its choice in a field between this call and getRenderer, so the pair must
    // not interleave with another rendering that uses the same visitor.
    view.accept(visitor);

    TreeCellRenderer renderer = visitor.getRenderer();

    return renderer.getTreeCellRendererComponent(tree, view, selected, expanded, leaf, row, hasFocus);
  }
}
