/*
 * Registers as a Spring bean an integer setting stored under runner.message.level, defaulting to
 * 0, with declared bounds of 0 to 3.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class SystemTrayMessageLevelSetting extends IntegerSetting {
  public static final String KEY = "runner.message.level";
  public static final int MINIMUM = 0;
  public static final int DEFAULT = 0;
  public static final int MAXIMUM = 3;

  public SystemTrayMessageLevelSetting() {
    super(KEY, DEFAULT);
  }
}
