/*
 * Turns a filtered generic model into selections. Each component path of each writer instance is
 * included in the PrimaryFeature layer of two editors: the main selection editor and the second
 * editor passed in. Both editors receive the same inclusions, in the same order.
 */
package com.jalvelio.service.generic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;

public class GenericVssSelectionToVssSelection {

  private final GenericVssModel model;

  public GenericVssSelectionToVssSelection(GenericVssModel model) {
    this.model = model;
  }

  public void configure(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor) {
    VssTreeModel treeModel = model.getTreeModel();

    // An empty tree model adds nothing to either editor.
    for (VssTreeWriterInstanceModel instanceModel : treeModel.getInstances()) {
      for (VssTreeComponentModel componentModel : instanceModel.getComponents()) {
        // Each path is included in both editors in the same loop step, so neither editor can get a
        // path the other lacks.
        editor.getLayerEditor(Authority.PrimaryFeature)
                .includeNode(componentModel.getPath());
        disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature)
                .includeNode(componentModel.getPath());
      }
    }
  }
}
