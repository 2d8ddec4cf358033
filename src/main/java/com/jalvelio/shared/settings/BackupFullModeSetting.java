/*
 * Registers a Spring-managed boolean setting under backup.full.mode that defaults to false,
 * relying entirely on BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupFullModeSetting extends BooleanSetting {

  public static final String KEY = "backup.full.mode";
  public static final boolean DEFAULT = false;

  public BackupFullModeSetting() {
    super(KEY, DEFAULT);
  }
}
