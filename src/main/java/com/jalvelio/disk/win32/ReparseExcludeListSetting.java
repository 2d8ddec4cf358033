/*
 * Reads from a SettingStore the reparse matchers to exclude; EMPTY returns an empty list for any
 * store.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;

import java.util.Collections;
import java.util.List;

public interface ReparseExcludeListSetting {
  List<BackupReparseDataSupport.ReparseIdMatcher> getValue(SettingStore settings);

  ReparseExcludeListSetting EMPTY = s -> Collections.emptyList();
}
