/*
 * Path kind for items that dispatches itself to visit(ScanItemPath) on the given visitor.
 */
package com.jalvelio.scan;

public class ScanItemPath implements ScanPath {
  @Override
  public void accept(ScanPathVisitor visitor) {
    visitor.visit(this);
  }
}
