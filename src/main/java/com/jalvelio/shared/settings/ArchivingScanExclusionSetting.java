/*
 * Registers a Spring-managed string setting under archiving.scan.exclusion with an empty default,
 * adding nothing beyond StringSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class ArchivingScanExclusionSetting extends StringSetting {

  private static final String key = "archiving.scan.exclusion";
  private static final String defaultValue = "";

  public ArchivingScanExclusionSetting() {
    super(key, defaultValue);
  }
}
