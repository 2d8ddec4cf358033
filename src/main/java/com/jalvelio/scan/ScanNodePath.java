/*
 * Path kind for nodes that dispatches itself to visit(ScanNodePath) on the given visitor.
 */
package com.jalvelio.scan;

public class ScanNodePath implements ScanPath {
  @Override
  public void accept(ScanPathVisitor visitor) {
    visitor.visit(this);
  }
}
