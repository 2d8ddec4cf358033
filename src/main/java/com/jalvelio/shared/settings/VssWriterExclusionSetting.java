/*
 * Spring bean for the string setting vss.writer.exclusions, empty by default; its key is public
 * while its default constant is private.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class VssWriterExclusionSetting extends StringSetting {
  public static final String KEY = "vss.writer.exclusions";
  private static final String DEFAULT_VALUE = "";

  public VssWriterExclusionSetting() {
    super(KEY, DEFAULT_VALUE);
  }
}
