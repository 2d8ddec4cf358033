/*
 * Registers a Spring-managed boolean setting under backup.system.info that defaults to true,
 * relying entirely on BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupSystemInfoSetting extends BooleanSetting {
  public static final String KEY = "backup.system.info";
  public static final boolean DEFAULT = true;

  public BackupSystemInfoSetting() {
    super(KEY, DEFAULT);
  }
}
