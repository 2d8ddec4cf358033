/*
 * Registers a Spring-managed string setting under backup.extra.mode whose default is the literal
 * text auto.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupExtraModeSetting extends StringSetting {
  public static final String KEY = "backup.extra.mode";
  public static final String DEFAULT = "auto";

  public BackupExtraModeSetting() {
    super(KEY, DEFAULT);
  }
}
