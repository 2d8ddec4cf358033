/*
 * Pairs a writer tree model with a layered selection editor and combines them into a
 * GenericVssModel when build is called. Every include, exclude, remove and clear edit goes to the
 * User authority layer, while update only replaces the tree model. build and hasSelection rebuild
 * the selection from the editor on each call, so they reflect all edits made before that call.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.model.VssTreeModel;

public class GenericVssModelEditor {
  private final BasicLayeredSelectionModelEditor modelEditor;
  /**
   * Starts as VssTreeModel.empty() so build works before the first update call.
   */
  private VssTreeModel treeModel = VssTreeModel.empty();

  public GenericVssModelEditor(BasicLayeredSelectionModelEditor modelEditor) {
    this.modelEditor = modelEditor;
  }

  public boolean hasSelection() {
    return modelEditor.build().hasInclusionRoots();
  }

  public void update(VssTreeModel treeModel) {
    this.treeModel = treeModel;
  }

  public GenericVssModel build() {
    return new GenericVssModel(treeModel, modelEditor.build());
  }

  public void include(TreePath treePath) {
    modelEditor.getLayerEditor(Authority.User).includeNode(treePath);
  }

  public void exclude(TreePath treePath) {
    modelEditor.getLayerEditor(Authority.User).excludeNode(treePath);
  }

  public void remove(TreePath treePath) {
    modelEditor.getLayerEditor(Authority.User).removeNode(treePath);
  }

  public void clear(TreePath treePath) {
    modelEditor.getLayerEditor(Authority.User).clearNode(treePath);
  }
}
