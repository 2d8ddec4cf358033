/*
 * Tells the tree walker which returned entries it may descend into. It answers true only for
 * ScanNode and false for every other kind, including node links, so the walker lists links but
 * never follows them. Errors and markers are never descended into either. The walker passes
 * INSTANCE to each entry it hands out.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

/**
 * Only node can be a starting point for listing purposes
 */
enum VisitableScanEntryEntryVisitor implements BooleanScanEntryVisitor {
  INSTANCE;

  @Override
  public boolean visit(ScanError error) {
    return false;
  }

  @Override
  public boolean visit(ScanItem item) {
    return false;
  }

  @Override
  public boolean visit(ScanNode node) {
    return true;
  }

  @Override
  public boolean visit(ScanNodeLink nodeLink) {
    return false;
  }

  @Override
  public boolean visit(ScanNodeListingStart nodeListingStart) {
    return false;
  }

  @Override
  public boolean visit(ScanNodeListingEnd nodeListingEnd) {
    return false;
  }

  @Override
  public boolean visit(ScanNodeEnd nodeEnd) {
    return false;
  }
}
