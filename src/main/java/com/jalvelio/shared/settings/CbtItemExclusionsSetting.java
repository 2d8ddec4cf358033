/*
 * Holds a string setting, empty by default, whose getItems parses the stored text through
 * SettingUtils.getTreePaths using a caller-supplied TreePathFactory and returns the resulting
 * paths as an immutable set.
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
public class CbtItemExclusionsSetting extends StringSetting {
  private static final String key = "cbt.item.exclusions";
  private static final String defaultValue = "";

  public CbtItemExclusionsSetting() {
    super(key, defaultValue);
  }

  /**
   * Reads the store on each call; ImmutableSet.copyOf collapses paths that compare equal into one
   * entry, keeps first-occurrence iteration order and yields a set that cannot be modified, so
   * three parsed paths with one repeat give two entries.
   */
  public Set<TreePath> getItems(SettingStore settingStore, TreePathFactory treePathFactory) {
    final List<TreePath> excludedItems =
        SettingUtils.getTreePaths(treePathFactory, getValue(settingStore));
    return ImmutableSet.copyOf(excludedItems);
  }
}
