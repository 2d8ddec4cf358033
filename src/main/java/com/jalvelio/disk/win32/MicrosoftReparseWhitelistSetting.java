package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;

import java.util.Collections;
import java.util.List;

/**
 * Provides a reference to the setting for the Microsoft reparse whitelist.
 */
public interface MicrosoftReparseWhitelistSetting {

  /**
   * An empty {@link MicrosoftReparseWhitelistSetting} that returns an empty list of reparse matchers.
   */
  MicrosoftReparseWhitelistSetting EMPTY = store -> Collections.emptyList();

  /**
   * Gets the value of the Microsoft reparse whitelist setting.
   *
   * @param st the SettingStore; cannot be {@code null}.
   * @return a non-null List of ReparseIdMatchers
   */
  List<BackupReparseDataSupport.ReparseIdMatcher> getValue(SettingStore st);
}
