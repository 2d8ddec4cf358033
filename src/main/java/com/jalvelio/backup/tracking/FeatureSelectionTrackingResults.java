/*
 * Immutable totals of item count and size for one feature. combine folds an accumulator's counts
 * into a new instance and leaves this one unchanged.
 */
package com.jalvelio.backup.tracking;

import com.google.common.base.Preconditions;

public class FeatureSelectionTrackingResults {
  private final Integer featureId;
  private final long totalItemCount;
  private final long totalItemSize;

  public FeatureSelectionTrackingResults(Integer featureId,
                                         long totalItemCount,
                                         long totalItemSize) {
    this.featureId = featureId;
    this.totalItemCount = totalItemCount;
    this.totalItemSize = totalItemSize;
  }

  public Integer getFeatureId() {
    return featureId;
  }

  public long getTotalItemCount() {
    return totalItemCount;
  }

  public long getTotalItemSize() {
    return totalItemSize;
  }

  public FeatureSelectionTrackingResults combine(FeatureSelectionServiceAccumulator that) {
    // Mixing features is rejected with an IllegalArgumentException. Example: 10 items of 100 bytes
    // combined with an accumulator holding 2 items of 50 bytes gives 12 items and 150 bytes.
    Preconditions.checkArgument(featureId.equals(that.getFeatureId()), "featureId must be the same");
    return new FeatureSelectionTrackingResults(featureId, totalItemCount + that.getItemCount(), totalItemSize + that.getTotalItemSize());
  }
}
