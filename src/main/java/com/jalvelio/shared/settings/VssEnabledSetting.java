/*
 * Spring bean for the boolean setting backup.enable.vss, defaulting to true; its key starts with
 * backup. rather than the vss. prefix the other VSS settings use.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class VssEnabledSetting extends BooleanSetting {
  public static final String KEY = "backup.enable.vss";
  public static final boolean DEFAULT = true;

  public VssEnabledSetting() {
    super(KEY, DEFAULT);
  }
}
