/*
 * Holds the shared state of a per-feature accumulator: the feature id, a running item count and
 * total size, and two lists of selection models that callers fill before scanning. Subclasses
 * decide in addItem which items count, and update the package-visible counters directly.
 * getSelectionModels merges both lists so a caller can test an item against every model of the
 * feature.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.scan.ScanItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFeatureSelectionServiceAccumulator implements FeatureSelectionServiceAccumulator {
  final Integer featureId;
  private List<SelectionModel> featureServiceSelectionModels;
  private List<SelectionModel> vssSelectionModels;
  long itemCount;
  long totalItemSize;

  AbstractFeatureSelectionServiceAccumulator(Integer featureId, long itemCount, long totalItemSize) {
    this.featureId = featureId;
    this.featureServiceSelectionModels = new ArrayList<>();
    this.vssSelectionModels = new ArrayList<>();
    this.itemCount = itemCount;
    this.totalItemSize = totalItemSize;
  }

  @Override
  public Integer getFeatureId() {
    return featureId;
  }

  @Override
  public abstract void addItem(ScanItem item);

  @Override
  public long getItemCount() {
    return itemCount;
  }

  @Override
  public long getTotalItemSize() {
    return totalItemSize;
  }

  @Override
  public List<SelectionModel> getSelectionModels() {
    // Builds a new list on each call, with VSS models first, so callers that add to or reorder the
    // result never change the stored lists.
    List<SelectionModel> selectionModels = new ArrayList<>(vssSelectionModels);
    selectionModels.addAll(featureServiceSelectionModels);
    return selectionModels;
  }

  @Override
  public void addFeatureServiceSelectionModels(List<SelectionModel> featureServiceModels) {
    this.featureServiceSelectionModels.addAll(featureServiceModels);
  }

  @Override
  public void addVssSelectionModels(List<BasicSelectionModel> vssModels) {
    this.vssSelectionModels.addAll(vssModels);
  }
}
