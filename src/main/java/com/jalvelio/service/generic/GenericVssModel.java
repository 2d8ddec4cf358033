/*
 * Pairs a VSS tree model with the selection over it, both held in final fields. treeModel returns
 * a new instance with a different tree and the same selection. filterSelected narrows the tree by
 * restore selection, and filterErrors narrows it to writers whose backup succeeded, both through
 * treeModel.
 */
package com.jalvelio.service.generic;

import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.model.VssTreeModel;

/**
 * Pairs a VSS tree model with its selection model
 */
public class GenericVssModel {

  private final VssTreeModel treeModel;
  private final BasicSelectionModel selectionModel;

  public GenericVssModel(VssTreeModel treeModel, BasicSelectionModel selectionModel) {
    this.treeModel = treeModel;
    this.selectionModel = selectionModel;
  }

  public VssTreeModel getTreeModel() {
    return treeModel;
  }

  public BasicSelectionModel getSelectionModel() {
    return selectionModel;
  }

  public GenericVssModel treeModel(VssTreeModel treeModel) {
    return new GenericVssModel(treeModel, selectionModel);
  }

  public GenericVssModel filterSelected() {
    return treeModel(treeModel.filterOnRestoreSelection(selectionModel));
  }

  public GenericVssModel filterErrors() {
    return treeModel(treeModel.filterOnBackupSucceeded());
  }
}
