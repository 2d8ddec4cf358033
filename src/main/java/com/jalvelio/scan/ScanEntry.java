/*
 * Common contract for scan entries: a name, a tree path and extra data, plus five accept overloads
 * that hand the entry to a visitor returning nothing, an int, a long, a boolean or an object.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;

public interface ScanEntry {

  String getName();

  TreePath getPath();

  /**
   * ScanNodeEnd and ScanNodeListingEnd throw UnsupportedOperationException here instead of
   * returning a map.
   */
  ExtraMap getExtra();

  void accept(ScanEntryVisitor scanEntryVisitor);

  int accept(IntegerScanEntryVisitor scanEntryVisitor);

  long accept(LongScanEntryVisitor scanEntryVisitor);

  boolean accept(BooleanScanEntryVisitor scanEntryVisitor);

  <T> T accept(ObjectScanEntryVisitor<T> scanEntryVisitor);
}
