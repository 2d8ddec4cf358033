/*
 * Receives each item produced by a scan.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.scan.ScanItem;

public interface ItemConsumerTracker {
  void addItem(ScanItem item);
}
