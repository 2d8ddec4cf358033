/*
 * Registers a Spring-managed boolean setting under archiving.override.rehydrate.unselected that
 * defaults to false, with no behaviour beyond BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class ArchivingOverrideRehydrateUnselectedSetting extends BooleanSetting {

  private static final String key = "archiving.override.rehydrate.unselected";
  private static final boolean defaultValue = false;

  public ArchivingOverrideRehydrateUnselectedSetting() {
    super(key, defaultValue);
  }
}
