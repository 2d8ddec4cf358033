/*
 * Spring bean for the boolean setting ui.telemetry.enabled, defaulting to true; its key and
 * default constants are private to this class.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class UiTelemetryEnabledSetting extends BooleanSetting {
  private static final String KEY = "ui.telemetry.enabled";
  private static final boolean DEFAULT_VALUE = true;

  public UiTelemetryEnabledSetting() {
    super(KEY, DEFAULT_VALUE);
  }
}
