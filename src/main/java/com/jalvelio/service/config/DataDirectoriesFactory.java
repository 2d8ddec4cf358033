/*
 * Maps an optional previous job UUID and a SettingStore to a set of tree paths, with a static
 * factory for an implementation that yields none.
 */
package com.jalvelio.service.config;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.settings.SettingStore;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface DataDirectoriesFactory {

  Set<TreePath> get(Optional<UUID> previousJobUuid, SettingStore settingStore);

  /**
   * The returned lambda ignores both arguments and gives an empty set on every call.
   */
  static DataDirectoriesFactory empty() {
    return (x, y) -> Collections.emptySet();
  }
}
