/*
 * Registers a Spring-managed boolean setting that defaults to true; its key is
 * network.allow.metered rather than a backup-prefixed key.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupOverMeteredConnectionSetting extends BooleanSetting {
  public static final String KEY = "network.allow.metered";
  public static final boolean DEFAULT = true;

  public BackupOverMeteredConnectionSetting() {
    super(KEY, DEFAULT);
  }
}
