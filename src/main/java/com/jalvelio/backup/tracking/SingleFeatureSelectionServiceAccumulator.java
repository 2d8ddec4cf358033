/*
 * Counts every item passed to it, adding one to the item count and the item's size to the total.
 * Filtering by selection model happens in the caller.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.scan.ScanItem;

public class SingleFeatureSelectionServiceAccumulator extends AbstractFeatureSelectionServiceAccumulator {

    SingleFeatureSelectionServiceAccumulator(Integer featureId) {
      this(featureId, 0, 0);
    }

    private SingleFeatureSelectionServiceAccumulator(Integer featureId, long itemCount, long totalItemSize) {
      super(featureId, itemCount, totalItemSize);
    }

    public void addItem(ScanItem item) {
      itemCount++;
      totalItemSize += item.getSize();
    }
}
