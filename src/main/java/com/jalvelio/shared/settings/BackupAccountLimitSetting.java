/*
 * Defines a Spring-managed integer setting for the backup account limit, defaulting to zero, with
 * a helper that stores a size after converting it to whole megabytes.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;

import org.springframework.stereotype.Component;

@Component
public class BackupAccountLimitSetting extends IntegerSetting {
  public static final String KEY = "backup.account.limit";
  public static final int DEFAULT = 0;

  public BackupAccountLimitSetting() {
    super(KEY, DEFAULT);
  }

  /**
   * Fails through Preconditions.checkState when size is negative, then divides by 1024 * 1024,
   * truncating; for example 3,145,728 stores exactly 3, and 3,145,727 stores 2.
   */
  public void setValueMB(SettingStore settingStore, long size) {
    Preconditions.checkState(size >= 0, "Account limit may not be negative");
    this.setValue(settingStore, (int) (size / (1024 * 1024)));
  }
}
