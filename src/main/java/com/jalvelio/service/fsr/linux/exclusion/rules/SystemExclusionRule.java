package com.jalvelio.service.fsr.linux.exclusion.rules;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.service.fsr.linux.LinuxFsbSelectionExclusionRule;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.linux.LinuxSystemSelectionModelConfiguratorFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LinuxIncludeFilesystemTypesSetting;

import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Leaves out of a full system backup what the Linux system selection leaves out of each volume:
 * a volume whose file system holds nothing to back up (proc, sysfs, tmpfs and the like, unless its
 * type is one the setting includes), lost+found and the system temp directories.
 */
class SystemExclusionRule implements LinuxFsbSelectionExclusionRule {

  private final SystemSelectionModelConfiguratorFactory systemSelection;

  SystemExclusionRule(SystemSelectionModelConfiguratorFactory systemSelection) {
    this.systemSelection = systemSelection;
  }

  @Override
  public void applyTo(Volume volume, LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
    // The configurators are built for this one volume only, with an empty Optional as the second
    // argument. Each one edits the caller's editor and reports to the caller's issue handler, so
    // the rule keeps no state between volumes.
    systemSelection.createConfigurators(Collections.singletonList(volume), Optional.empty())
        .forEach(configurator -> configurator.configure(editor, issueHandler));
  }

  @Component
  static class Factory implements Supplier<LinuxFsbSelectionExclusionRule> {
    private final TreePathFactory treePathFactory;
    private final SettingStore settingStore;
    private final LinuxIncludeFilesystemTypesSetting includeFilesystemTypes;

    Factory(TreePathFactory treePathFactory, SettingStore settingStore,
            LinuxIncludeFilesystemTypesSetting includeFilesystemTypes) {
      this.treePathFactory = treePathFactory;
      this.settingStore = settingStore;
      this.includeFilesystemTypes = includeFilesystemTypes;
    }

    @Override
    public LinuxFsbSelectionExclusionRule get() {
      // Each get() builds a fresh rule around a fresh configurator factory. Only the three
      // injected collaborators are shared between the rules it hands out.
      return new SystemExclusionRule(
          new LinuxSystemSelectionModelConfiguratorFactory(treePathFactory, settingStore, includeFilesystemTypes));
    }
  }
}
