/*
 * Builds the macOS system-layer configurators for one set of volumes. The collaborators passed to
 * the constructor are shared by every configurator this factory creates. Each call makes two
 * configurators. The first is a base-system exclusions configurator bound to the given volumes,
 * its settings and the user-directory enumerator. The second is a Time Machine user-exclusions
 * configurator, which uses its three-argument constructor and so reads the default plist path.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModel;

import java.util.Arrays;
import java.util.Optional;

public class OsxSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {

  private final TreePathFactory treePathFactory;
  private final StringResource stringResource;
  private final BaseSystemExclusions.Settings baseSystemExclusionsSettings;
  private final BaseSystemExclusions.UserEnumerator userEnumerator;
  private final TimeMachineUserExclusions.Settings timeMachineUserExclusionsSettings;

  public OsxSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory, StringResource stringResource, BaseSystemExclusions.Settings baseSystemExclusionsSettings, BaseSystemExclusions.UserEnumerator userEnumerator, TimeMachineUserExclusions.Settings timeMachineUserExclusionsSettings) {
    this.treePathFactory = treePathFactory;
    this.stringResource = stringResource;
    this.baseSystemExclusionsSettings = baseSystemExclusionsSettings;
    this.userEnumerator = userEnumerator;
    this.timeMachineUserExclusionsSettings = timeMachineUserExclusionsSettings;
  }


  @Override
  public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes, Optional<WindowsSystemModel> systemModelOptional) {
    // Makes new instances on each call and lists the base-system configurator before the Time
    // Machine one. The returned list is fixed-size.
    return Arrays.asList(
        new BaseSystemExclusions(treePathFactory, stringResource, volumes, baseSystemExclusionsSettings, userEnumerator),
        new TimeMachineUserExclusions(treePathFactory, stringResource, timeMachineUserExclusionsSettings)
    );
  }

}
