/*
 * Registers a Spring-managed string setting under backup.exclusion.folders.spec with an empty
 * default; although deprecated, the component annotation keeps it registered.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
@Deprecated
public class BackupExclusionFoldersSpecSetting extends StringSetting {

  public static final String KEY = "backup.exclusion.folders.spec";

  public static final String DEFAULT = "";

  public BackupExclusionFoldersSpecSetting() {
    super(KEY, DEFAULT);
  }
}
