/*
 * Offline retention policy built on a selection model. remove returns true unless the user
 * selection's rule specification for the component's tree path reports an inclusion, so only
 * components whose own rule has an inclusion are retained.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.selection.basic.BasicSelectionModel;

class RelaxedHyperVOfflineRetentionPolicy implements HyperVOfflineRetentionPolicy {
  private final BasicSelectionModel selectionModel;

  RelaxedHyperVOfflineRetentionPolicy(BasicSelectionModel selectionModel) {
    this.selectionModel = selectionModel;
  }

  @Override
  public boolean remove(HyperVComponentPath componentPath) {
    return !isExplicitlyIncluded(componentPath);
  }

  private boolean isExplicitlyIncluded(HyperVComponentPath componentPath) {
    return selectionModel.getUserSelection().getNodeRuleSpecification(componentPath.getTreePath()).hasInclusion();
  }
}
