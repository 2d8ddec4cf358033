/*
 * Double-dispatch interface with one visit method per concrete entry type, called from each
 * entry's accept method.
 */
package com.jalvelio.ui.exchange;

interface ExchangeUiTreeEntryVisitor {

  void visit(ExchangeUiRoot root);

  void visit(ExchangeUiServer server);

  void visit(ExchangeUiMailboxDatabase database);
}
