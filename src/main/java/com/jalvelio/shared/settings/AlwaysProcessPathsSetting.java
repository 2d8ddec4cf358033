/*
 * Registers a Spring-managed string setting under always.process.paths whose default is empty; it
 * adds no behaviour beyond StringSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class AlwaysProcessPathsSetting extends StringSetting {
  private static final String KEY = "always.process.paths";

  private static final String DEFAULT = "";

  public AlwaysProcessPathsSetting() {
    super(KEY, DEFAULT);
  }
}
