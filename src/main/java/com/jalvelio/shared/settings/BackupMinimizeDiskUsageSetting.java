/*
 * Registers a Spring-managed boolean setting under backup.minimize.diskusage that defaults to
 * false, with no behaviour beyond BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupMinimizeDiskUsageSetting extends BooleanSetting {

  public static final String KEY = "backup.minimize.diskusage";
  public static final boolean DEFAULT = false;

  public BackupMinimizeDiskUsageSetting() {
    super(KEY, DEFAULT);
  }
}
