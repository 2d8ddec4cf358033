/*
 * Registers a Spring-managed boolean setting under backup.retry.failed that defaults to false,
 * relying entirely on BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupRetryFailedSetting extends BooleanSetting {

  public static final String KEY = "backup.retry.failed";
  public static final boolean DEFAULT = false;

  public BackupRetryFailedSetting() {
    super(KEY, DEFAULT);
  }
}
