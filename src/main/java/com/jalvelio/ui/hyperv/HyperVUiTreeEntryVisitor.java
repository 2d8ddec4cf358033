/*
 * Double-dispatch hook with one callback per tree node type.
 */
package com.jalvelio.ui.hyperv;

interface HyperVUiTreeEntryVisitor {
  void visit(HyperVUiRoot root);
  void visit(HyperVUiServer server);
  void visit(HyperVUiHost host);
  void visit(HyperVUiVirtualMachine vm);
}
