/*
 * Visitor with one void visit method per scan entry kind; each entry's accept calls the overload
 * for its own class.
 */
package com.jalvelio.scan;

public interface ScanEntryVisitor {

  void visit(ScanItem item);

  void visit(ScanNode node);

  void visit(ScanError error);

  void visit(ScanNodeLink nodeLink);

  void visit(ScanNodeListingStart nodeListingStart);

  void visit(ScanNodeListingEnd nodeListingEnd);

  void visit(ScanNodeEnd nodeEnd);
}
