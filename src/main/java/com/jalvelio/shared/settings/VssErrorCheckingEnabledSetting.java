/*
 * Spring bean for the boolean setting vss.error.checking.enabled, constructed with true as its
 * default and exposing public constants for key and default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class VssErrorCheckingEnabledSetting extends BooleanSetting {
  public static final String KEY = "vss.error.checking.enabled";
  public static final boolean DEFAULT = true;

  public VssErrorCheckingEnabledSetting() {
    super(KEY, DEFAULT);
  }
}
