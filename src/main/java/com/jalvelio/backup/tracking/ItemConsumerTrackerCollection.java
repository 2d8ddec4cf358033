/*
 * Passes every scanned item to each tracker in list order, so several trackers can observe one
 * scan.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.scan.ScanItem;

import java.util.List;

public class ItemConsumerTrackerCollection implements ItemConsumerTracker {
  private final List<ItemConsumerTracker> itemConsumerTrackers;

  public ItemConsumerTrackerCollection(List<ItemConsumerTracker> itemConsumerTrackers) {
    this.itemConsumerTrackers = itemConsumerTrackers;
  }

  public void addItem(ScanItem item) {
    itemConsumerTrackers.forEach(tracker -> tracker.addItem(item));
  }
}
