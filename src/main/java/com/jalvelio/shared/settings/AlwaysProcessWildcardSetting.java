/*
 * Registers a Spring-managed string setting under always.process.wildcard with an empty default;
 * all reading and writing comes from StringSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class AlwaysProcessWildcardSetting extends StringSetting {

  private static final String KEY = "always.process.wildcard";

  private static final String DEFAULT = "";

  public AlwaysProcessWildcardSetting() {
    super(KEY, DEFAULT);
  }
}
