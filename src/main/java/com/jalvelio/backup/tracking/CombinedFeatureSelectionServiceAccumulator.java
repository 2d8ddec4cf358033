/*
 * Counts scanned items for one feature. When the feature is local files or network shares, it
 * sorts items by path, so one shared selection model can feed both features without counting an
 * item twice.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.scan.ScanItem;

public class CombinedFeatureSelectionServiceAccumulator extends AbstractFeatureSelectionServiceAccumulator {

  CombinedFeatureSelectionServiceAccumulator(Integer featureId) {
    this(featureId, 0, 0);
  }

  private CombinedFeatureSelectionServiceAccumulator(Integer featureId, long itemCount, long totalItemSize) {
    super(featureId, itemCount, totalItemSize);
  }

  public void addItem(ScanItem item) {
    // Example: a network-share path that reaches the local-files accumulator returns early and
    // leaves the count and size unchanged. Any other feature id counts every item.
    if (featureId.equals(FeatureType.LOCAL_FILES.getId()) || featureId.equals(FeatureType.NETWORK_SHARES.getId())) {
      boolean isNetworkSharePath = NetworkPath.isNetworkPath(item.getPath());
      if ((!isNetworkSharePath && featureId.equals(FeatureType.NETWORK_SHARES.getId())) ||
          (isNetworkSharePath && featureId.equals(FeatureType.LOCAL_FILES.getId()))) {
        return;
      }
    }
    itemCount++;
    totalItemSize += item.getSize();
  }

}
