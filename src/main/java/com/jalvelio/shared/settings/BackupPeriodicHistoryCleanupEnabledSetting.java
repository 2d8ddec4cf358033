/*
 * Registers a Spring-managed boolean setting under backup.periodic.history.cleanup.enabled that
 * defaults to true, adding nothing beyond BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupPeriodicHistoryCleanupEnabledSetting extends BooleanSetting {
  public static final String KEY = "backup.periodic.history.cleanup.enabled";
  public static final boolean DEFAULT = true;

  public BackupPeriodicHistoryCleanupEnabledSetting() {
    super(KEY, DEFAULT);
  }
}
