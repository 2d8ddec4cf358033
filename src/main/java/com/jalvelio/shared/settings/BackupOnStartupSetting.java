/*
 * Registers a Spring-managed enum setting under the key backup.on.service.start, typed to
 * BackupOnStartupMode and defaulting to that enum's DEFAULT constant.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;
import com.jalvelio.shared.backup.BackupOnStartupMode;

import org.springframework.stereotype.Component;

@Component
public class BackupOnStartupSetting extends EnumSetting<BackupOnStartupMode> {
  public final static String KEY = "backup.on.service.start";

  public BackupOnStartupSetting() {
    super(KEY, BackupOnStartupMode.DEFAULT, BackupOnStartupMode.class);
  }
}
