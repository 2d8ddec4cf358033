/*
 * Contract for a per-feature counter: selection models are added first, then each matching scanned
 * item is passed to addItem, and finally the count and total size are read back.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.scan.ScanItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.List;

public interface FeatureSelectionServiceAccumulator {
  Integer getFeatureId();
  void addItem(ScanItem item);
  long getItemCount();
  long getTotalItemSize();
  List<SelectionModel> getSelectionModels();
  void addFeatureServiceSelectionModels(List<SelectionModel> featureServiceModels);
  void addVssSelectionModels(List<BasicSelectionModel> vssModels);
}
