/*
 * A Swing cell renderer for the SQL tree that delegates by node type. The entry first accepts the
 * visitor, which records the matching renderer, and that renderer then builds the component.
 */
package com.jalvelio.ui.sql;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

class SqlUiTreeEntryRenderer implements TreeCellRenderer {

  private final SqlUiTreeEntryRendererVisitor visitor;

  SqlUiTreeEntryRenderer(SqlUiTreeEntryRendererVisitor visitor) {
    this.visitor = visitor;
  }

  @Override
  public Component getTreeCellRendererComponent(
      JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
      boolean hasFocus) {
    SqlUiTreeEntry view = (SqlUiTreeEntry) value;
    // The visit must run before getRenderer, because the visitor holds whichever renderer the last
    // visited entry chose.
    view.accept(visitor);
    TreeCellRenderer renderer = visitor.getRenderer();
    return renderer.getTreeCellRendererComponent(tree, view, selected, expanded, leaf, row,
        hasFocus);
  }
}
