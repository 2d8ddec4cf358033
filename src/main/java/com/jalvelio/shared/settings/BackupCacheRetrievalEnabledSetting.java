/*
 * Registers a Spring-managed boolean setting under backup.cache.retrieval.enabled that defaults to
 * true, adding no behaviour beyond BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupCacheRetrievalEnabledSetting extends BooleanSetting {
  public static final String KEY = "backup.cache.retrieval.enabled";
  public static final boolean DEFAULT = true;

  public BackupCacheRetrievalEnabledSetting() {
    super(KEY, DEFAULT);
  }
}
