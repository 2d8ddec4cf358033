/*
 * Records which of three fixed renderers matches the most recently visited entry type: root,
 * server or mailbox database.
 */
package com.jalvelio.ui.exchange;

import javax.swing.tree.TreeCellRenderer;

class ExchangeUiTreeEntryRendererVisitor implements ExchangeUiTreeEntryVisitor {

  private final ExchangeUiRootRenderer rootRenderer;
  private final ExchangeUiServerRenderer serverRenderer;
  private final ExchangeUiMailboxDatabaseRenderer mailboxRenderer;

  /**
   * Stays null until the first visit, and afterwards holds only the choice from the latest visit.
   */
  private TreeCellRenderer renderer;

  ExchangeUiTreeEntryRendererVisitor(
      ExchangeUiRootRenderer rootRenderer,
      ExchangeUiServerRenderer serverRenderer,
      ExchangeUiMailboxDatabaseRenderer mailboxRenderer) {

    this.rootRenderer = rootRenderer;
    this.serverRenderer = serverRenderer;
    this.mailboxRenderer = mailboxRenderer;
  }

  public TreeCellRenderer getRenderer() {
    return renderer;
  }

  @Override
  public void visit(ExchangeUiRoot root) {
    this.renderer = rootRenderer;
  }

  @Override
  public void visit(ExchangeUiServer server) {
    this.renderer = serverRenderer;
  }

  @Override
  public void visit(ExchangeUiMailboxDatabase database) {
    this.renderer = mailboxRenderer;
  }
}
