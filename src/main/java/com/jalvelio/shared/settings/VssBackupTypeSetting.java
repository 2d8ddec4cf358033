/*
 * Spring bean for the string setting vss.backup.type, whose default is the text FULL rather than
 * an enum value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class VssBackupTypeSetting extends StringSetting {
  public static final String KEY = "vss.backup.type";
  public static final String DEFAULT = "FULL";

  public VssBackupTypeSetting() {
    super(KEY, DEFAULT);
  }
}
