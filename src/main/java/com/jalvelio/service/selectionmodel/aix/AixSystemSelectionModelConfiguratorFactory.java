/*
 * Supplies the AIX system selection configurator: each call returns a one-element collection
 * holding a new configurator over the given volumes and the shared path factory.
 */
package com.jalvelio.service.selectionmodel.aix;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModel;

import java.util.Collections;
import java.util.Optional;

public class AixSystemSelectionModelConfiguratorFactory implements
    SystemSelectionModelConfiguratorFactory {

  private final TreePathFactory treePathFactory;

  public AixSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory) {
    this.treePathFactory = treePathFactory;
  }

  @Override
  public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
      Optional<WindowsSystemModel> windowsSystemModelOptional) {
    // Collections.singleton gives an immutable one-element collection, so callers cannot add
    // further configurators to it.
    return Collections.singleton(new AixSystemModelConfigurator(volumes, treePathFactory));
  }
}
