/*
 * Spring bean for the integer setting application.memory, defaulting to 1024 with declared bounds
 * of 64 to 65536; the constructor receives only the key and default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class UiMemoryLimitSetting extends IntegerSetting {
  public static final String KEY = "application.memory";
  public static final int MINIMUM = 64;
  public static final int DEFAULT = 1024;
  public static final int MAXIMUM = 65536;

  public UiMemoryLimitSetting() {
    super(KEY, DEFAULT);
  }
}
