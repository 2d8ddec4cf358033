package com.jalvelio.backup.tracking;

import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Accepts a list of FeatureFileSelections and compresses them down to a single Layered Selection Model Editor per feature
 * enabling ease of querying and usage.
 */
public class FeatureSelections {
  private final Map<Integer, BasicLayeredSelectionModelEditor> featureSelections = Maps.newHashMap();

  public FeatureSelections add(List<FeatureFileSelections> featureFileSelections) {
    featureFileSelections.forEach(this::add);
    return this;
  }

  /**
   * A later selection for an already seen feature is merged into the existing editor rather than
   * replacing it.
   */
  public void add(FeatureFileSelections featureSelection) {
    int featureTypeId = featureSelection.getFeatureType().getId();
    BasicLayeredSelectionModelEditor featureSelectionModelEditor = featureSelection.getSelectionModelEditor();
    // The merge result is stored, so this works whether merge returns a new editor or the same
    // one.
    this.featureSelections.put(featureTypeId,
        featureSelections.containsKey(featureTypeId) ?
            featureSelections.get(featureTypeId).merge(featureSelectionModelEditor) :
            featureSelectionModelEditor);
  }

  /**
   * Returns the live map; changes by callers show up here.
   */
  Map<Integer, BasicLayeredSelectionModelEditor> asMap() {
    return featureSelections;
  }
}
