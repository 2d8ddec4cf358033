/*
 * Immutable holder that pairs a feature id with a VSS writer component id and the selection model
 * for that component. The fields are set once in the constructor and are only read through
 * getters.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;

public class VssFeatureDetails {
  private final int featureId;
  private final VssWriterComponentId vssWriterComponentId;
  private final BasicSelectionModel basicSelectionModel;

  public VssFeatureDetails(int featureId,
                           VssWriterComponentId vssWriterComponentId,
                           BasicSelectionModel basicSelectionModel) {
    this.featureId = featureId;
    this.vssWriterComponentId = vssWriterComponentId;
    this.basicSelectionModel = basicSelectionModel;
  }

  public int getFeatureId() {
    return featureId;
  }

  public VssWriterComponentId getVssWriterComponentId() {
    return vssWriterComponentId;
  }

  public BasicSelectionModel getBasicSelectionModel() {
    return basicSelectionModel;
  }


}
