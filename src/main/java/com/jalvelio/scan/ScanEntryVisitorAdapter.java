/*
 * Gives every visit method an empty body, so a subclass overrides only the entry kinds it needs
 * and the rest are ignored without error.
 */
package com.jalvelio.scan;

public abstract class ScanEntryVisitorAdapter implements ScanEntryVisitor {

  public void visit(ScanItem scanItem) {

  }


  public void visit(ScanNode scanNode) {

  }


  public void visit(ScanError scanError) {

  }


  public void visit(ScanNodeLink scanNodeLink) {

  }


  public void visit(ScanNodeListingStart listingStart) {

  }

  @Override
  public void visit(ScanNodeListingEnd listingEnd) {

  }

  @Override
  public void visit(ScanNodeEnd nodeEnd) {

  }
}
