/*
 * Registers a Spring-managed boolean setting under backup.warn.when.empty that defaults to true,
 * adding nothing beyond BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupWarnWhenEmptySetting extends BooleanSetting {
  public static final String KEY = "backup.warn.when.empty";
  public static final boolean DEFAULT = true;

  public BackupWarnWhenEmptySetting() {
    super(KEY, DEFAULT);
  }
}
