/*
 * Spring bean for the boolean setting update.periodic.check.enabled, defaulting to true, with its
 * key and default public so other classes can reference them.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class UpdatePeriodicCheckEnabledSetting extends BooleanSetting {
  public static final String KEY = "update.periodic.check.enabled";
  public static final boolean DEFAULT = true;

  public UpdatePeriodicCheckEnabledSetting() {
    super(KEY, DEFAULT);
  }
}
