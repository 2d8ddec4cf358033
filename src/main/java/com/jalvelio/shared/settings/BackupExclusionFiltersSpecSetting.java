/*
 * Registers a Spring-managed string setting under backup.exclusion.filters.spec with an empty
 * default; it is marked deprecated yet remains a component, so it is still registered.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
@Deprecated
public class BackupExclusionFiltersSpecSetting extends StringSetting {

  public static final String KEY = "backup.exclusion.filters.spec";

  public static final String DEFAULT = "";

  public BackupExclusionFiltersSpecSetting() {
    super(KEY, DEFAULT);
  }
}
