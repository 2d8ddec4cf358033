/*
 * Registers as a Spring bean a string setting under runner.message.text whose default is the empty
 * string.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class SystemTrayMessageTextSetting extends StringSetting {
  public static final String KEY = "runner.message.text";
  public static final String DEFAULT = "";

  public SystemTrayMessageTextSetting() {
    super(KEY, DEFAULT);
  }
}
