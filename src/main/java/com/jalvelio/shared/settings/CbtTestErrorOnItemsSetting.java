/*
 * Holds a string setting, empty by default, whose getItems parses the stored text through
 * SettingUtils.getTreePaths using a caller-supplied TreePathFactory and returns those paths as an
 * immutable set.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.utils.SettingUtils;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CbtTestErrorOnItemsSetting extends StringSetting {
  private static final String key = "cbt.test.error.on.items";
  private static final String defaultValue = "";

  public CbtTestErrorOnItemsSetting() {
    super(key, defaultValue);
  }

  /**
   * Reads the store on each call; copying into ImmutableSet merges equal paths, preserves the
   * order in which they were first parsed and blocks later changes, so a list of four paths with
   * two repeats becomes two entries.
   */
  public Set<TreePath> getItems(SettingStore settingStore, TreePathFactory treePathFactory) {
    final List<TreePath> itemsToErrorOn =
        SettingUtils.getTreePaths(treePathFactory, getValue(settingStore));
    return ImmutableSet.copyOf(itemsToErrorOn);
  }
}
