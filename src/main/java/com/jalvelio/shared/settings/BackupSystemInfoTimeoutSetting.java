/*
 * Registers a Spring-managed integer setting under backup.system.info.timeout with a default of
 * 300,000; that DEFAULT constant is private, unlike KEY.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupSystemInfoTimeoutSetting extends IntegerSetting {
  public static final String KEY = "backup.system.info.timeout";
  private static final int DEFAULT = 1000 * 60 * 5; // 5 minutes, 300 seconds

  public BackupSystemInfoTimeoutSetting() {
    super(KEY, DEFAULT);
  }
}
