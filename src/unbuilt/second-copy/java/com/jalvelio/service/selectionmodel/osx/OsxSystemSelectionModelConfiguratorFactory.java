/*
 * Creates the macOS system selection configurator: each call returns a one-element collection with
 * a new OsxSystemModelConfigurator over the given volumes. The builder's buildModel is wrapped in
 * a Guava memoizing supplier. The plist is therefore read at the first configure call rather than
 * here, and later calls on that configurator reuse the same model.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModel;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.Optional;

public class OsxSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {

  private final OsxSystemExclusionModelBuilder systemExclusionSpecification;
  private final TreePathFactory treePathFactory;
  private final StringResource stringResource;

  public OsxSystemSelectionModelConfiguratorFactory(OsxSystemExclusionModelBuilder systemExclusionSpecification,
      TreePathFactory treePathFactory, StringResource stringResource) {
    this.systemExclusionSpecification = systemExclusionSpecification;
    this.treePathFactory = treePathFactory;
    this.stringResource = stringResource;
  }

  @Override
  public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
      Optional<WindowsSystemModel> windowsSystemModelOptional) {

    // A fresh memoized supplier is made on each call, so separate configurators each parse the
    // file once.
    return Collections.singleton(new OsxSystemModelConfigurator(Suppliers.memoize(systemExclusionSpecification::buildModel),
        volumes,
        treePathFactory,
        stringResource));
  }
}
