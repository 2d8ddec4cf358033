/*
 * Maps each entry type to its cell renderer through double dispatch. Visiting a root, server,
 * instance or database stores the corresponding renderer, which getRenderer then returns.
 */
package com.jalvelio.ui.sql;

import javax.swing.tree.TreeCellRenderer;

class SqlUiTreeEntryRendererVisitor implements SqlUiTreeEntryVisitor {

  private final SqlUiRootRenderer rootRenderer;
  private final SqlUiServerRenderer serverRenderer;
  private final SqlUiInstanceRenderer instanceRenderer;
  private final SqlUiDatabaseRenderer databaseRenderer;

  /**
   * Holds only the choice from the last visit. A visit must precede each getRenderer call, and
   * before any visit the field is null.
   */
  private TreeCellRenderer renderer;

  SqlUiTreeEntryRendererVisitor(
      SqlUiRootRenderer rootRenderer,
      SqlUiServerRenderer serverRenderer,
      SqlUiInstanceRenderer instanceRenderer,
      SqlUiDatabaseRenderer databaseRenderer) {
    this.rootRenderer = rootRenderer;
    this.serverRenderer = serverRenderer;
    this.instanceRenderer = instanceRenderer;
    this.databaseRenderer = databaseRenderer;
  }

  public TreeCellRenderer getRenderer() {
    return renderer;
  }

  @Override
  public void visit(SqlUiRoot root) {
    renderer = rootRenderer;
  }

  @Override
  public void visit(SqlUiServer server) {
    renderer = serverRenderer;
  }

  @Override
  public void visit(SqlUiInstance instance) {
    renderer = instanceRenderer;
  }

  @Override
  public void visit(SqlUiDatabase database) {
    renderer = databaseRenderer;
  }
}
