/*
 * Collects per-feature selection totals for reporting and keeps the feature selections built for
 * the run. updateFeatureDetailStats may be called several times per feature and adds to earlier
 * totals. getFeatureStats and log then report only features with a nonzero count.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.layout.FeatureDetails;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureStatsAccumulatorService {
  private static final Logger LOGGER = LoggerFactory.getLogger(FeatureStatsAccumulatorService.class);
  private final Map<Integer, FeatureDetails> perFeatureStats;
  private final StringResource strRes;
  private FeatureSelections featureSelections;

  public FeatureStatsAccumulatorService(StringResource strRes) {
    this.strRes = strRes;
    this.perFeatureStats = Maps.newHashMap();
  }

  public Map<Integer, FeatureDetails> getFeatureStats() {
    // Prunes zero-count features from the stored map itself, not from a copy, so later calls and
    // the returned live map no longer hold them.
    perFeatureStats.entrySet().removeIf(entry -> entry.getValue().getTotalSelectedCount() == 0);
    return perFeatureStats;
  }

  public void addFeatureSelections(FeatureSelections featureSelections) {
    this.featureSelections = featureSelections;
  }

  public Map<Integer, BasicLayeredSelectionModelEditor> getFeatureSelections() {
    // Returns an empty map until addFeatureSelections has been called.
    return featureSelections == null ? Collections.emptyMap() : featureSelections.asMap();
  }

  public void updateFeatureDetailStats(Integer featureId, long totalSelectionCount, long totalSelectionSize) {
    // Example: with 3 items of 300 bytes stored, a call with 2 and 200 stores 5 and 500. A feature
    // seen for the first time starts from details built from its name alone.
    FeatureDetails prevDetails = perFeatureStats.getOrDefault(featureId, new FeatureDetails(FeatureType.fromId(featureId).getName()));
    perFeatureStats.put(featureId, new FeatureDetails(FeatureType.fromId(featureId).getName(),
        totalSelectionCount + prevDetails.getTotalSelectedCount(),
        totalSelectionSize + prevDetails.getTotalSelectedSize()));
  }

  public void log() {
    LOGGER.info(strRes.getString("feature.stats"));
    getFeatureStats().forEach(
        (key, value) -> LOGGER.info(strRes.format("key.0.name.1.count.2.size.3",
            key, value.getFeatureName(), value.getTotalSelectedCount(), BytesToSize.format(value.getTotalSelectedSize()))));
  }
}
