/*
 * Counts scan entries as additions on a shared accumulator, setting the last path to each entry's
 * path. Items add their size and are also passed to the item consumer; nodes, node links and scan
 * errors only bump their counters. Listing start, listing end and node end markers change nothing.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.util.function.Consumer;

public class AddedScanEntryAccumulator implements ScanEntryVisitor {

  private final SelectionStatisticsAccumulator accumulator;
  private final Consumer<ScanItem> itemConsumer;

  /**
   * Package-private; AbstractAccumulatorChangeEventVisitor builds it over its own accumulator and
   * consumer.
   */
  AddedScanEntryAccumulator(SelectionStatisticsAccumulator accumulator, Consumer<ScanItem> itemConsumer) {
    this.accumulator = accumulator;
    this.itemConsumer = itemConsumer;

  }

  @Override
  public void visit(ScanItem scanItem) {
    accumulator.setLastPath(scanItem.getPath());
    accumulator.addItem(scanItem.getSize());
    itemConsumer.accept(scanItem);
  }

  @Override
  public void visit(ScanNode scanNode) {
    accumulator.setLastPath(scanNode.getPath());
    accumulator.addNode();
  }

  @Override
  public void visit(ScanError scanError) {
    accumulator.setLastPath(scanError.getPath());
    accumulator.addScanError(scanError);
  }

  @Override
  public void visit(ScanNodeLink scanNodeLink) {
    accumulator.setLastPath(scanNodeLink.getPath());
    accumulator.addNodeLink();
  }

  /**
   * Structural markers carry no statistic, so they are ignored.
   */
  @Override
  public void visit(ScanNodeListingStart listingStart) {
  }

  @Override
  public void visit(ScanNodeListingEnd listingEnd) {
  }

  @Override
  public void visit(ScanNodeEnd nodeEnd) {
  }
}
