/*
 * Defines a Spring-managed integer setting for the backup account hard limit, defaulting to zero,
 * with a helper that stores a size after converting it to whole megabytes.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;

import org.springframework.stereotype.Component;

@Component
public class BackupAccountHardLimitSetting extends IntegerSetting {
  public static final String KEY = "backup.account.hard.limit";
  public static final int DEFAULT = 0;

  public BackupAccountHardLimitSetting() {
    super(KEY, DEFAULT);
  }

  /**
   * Fails through Preconditions.checkState when size is negative, then divides by 1024 * 1024 and
   * drops the remainder; for example 5,000,000 stores 4, and 1,048,575 stores 0.
   */
  public void setValueMB(SettingStore settingStore, long size) {
    Preconditions.checkState(size >= 0, "Account hardlimit may not be negative");
    this.setValue(settingStore, (int) (size / (1024 * 1024)));
  }
}
