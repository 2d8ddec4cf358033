/*
 * Spring bean for the string setting vss.node.exclusions, empty by default, which can also convert
 * its stored value into tree paths.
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
public class VssNodeExclusionSetting extends StringSetting {
  private static final String key = "vss.node.exclusions";
  private static final String defaultValue = "";

  public VssNodeExclusionSetting() {
    super(key, defaultValue);
  }

  /**
   * Reads the value from the given store and passes it with the factory to
   * SettingUtils.getTreePaths, which builds the returned list.
   */
  public List<TreePath> getExcludePaths(SettingStore settingStore, TreePathFactory treePathFactory) {
    return SettingUtils.getTreePaths(treePathFactory, getValue(settingStore));
  }
}
