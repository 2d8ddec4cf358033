/*
 * Double-dispatch hook with one visit method for each of the four SQL tree entry types.
 */
package com.jalvelio.ui.sql;

interface SqlUiTreeEntryVisitor {

  void visit(SqlUiRoot root);

  void visit(SqlUiServer server);

  void visit(SqlUiInstance instance);

  void visit(SqlUiDatabase database);
}
