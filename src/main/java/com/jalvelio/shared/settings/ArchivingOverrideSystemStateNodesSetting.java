/*
 * Holds a string setting, empty by default, that getExcludePaths turns into a list of tree paths
 * by passing the stored text and a caller-supplied TreePathFactory to SettingUtils.getTreePaths.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.utils.SettingUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ArchivingOverrideSystemStateNodesSetting extends StringSetting {

  private static final String key = "archiving.override.systemstate.nodes";
  private static final String defaultValue = "";

  public ArchivingOverrideSystemStateNodesSetting() {
    super(key, defaultValue);
  }

  /**
   * Reads the value from the given store on every call, so the list reflects the store at call
   * time; how the text is split and parsed is decided by SettingUtils.
   */
  public List<TreePath> getExcludePaths(SettingStore settingStore, TreePathFactory treePathFactory) {
    return SettingUtils.getTreePaths(treePathFactory, getValue(settingStore));
  }
}
