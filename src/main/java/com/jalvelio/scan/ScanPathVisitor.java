/*
 * Visitor with one callback for item paths and one for node paths.
 */
package com.jalvelio.scan;

public interface ScanPathVisitor {
  void visit(ScanItemPath scanPath);

  void visit(ScanNodePath scanPath);
}
