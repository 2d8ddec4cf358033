/*
 * Creates TreeWalker instances, giving each one the list provider from a separate create call on
 * the scan entry cache factory, along with the caller's tree entry system, cancellation token,
 * filter and sorting choice.
 */
package com.jalvelio.disk;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.disk.cache.ScanEntryCacheFactory;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanContainerEntry;

public class TreeWalkerFactory {
  private final ScanEntryCacheFactory scanEntryCacheFactory;

  public TreeWalkerFactory(ScanEntryCacheFactory scanEntryCacheFactory) {
    this.scanEntryCacheFactory = scanEntryCacheFactory;
  }

  /**
   * start is the container the walk begins at, and sortResults turns on sorting of each
   * container's listing.
   */
  public TreeWalker create(
      ScanContainerEntry start,
      TreeEntrySystem treeEntrySystem,
      CancellationToken cancellationToken,
      BooleanScanEntryVisitor filter,
      boolean sortResults
  ) {
    return new TreeWalker(
        scanEntryCacheFactory.create(),
        treeEntrySystem,
        cancellationToken,
        start,
        filter,
        sortResults
    );
  }
}
