/*
 * Registers a boolean setting under clear.working.memory that defaults to false; the Conditional
 * annotation makes Spring create this bean only when WindowsCondition matches.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.config.WindowsCondition;
import com.jalvelio.settings.BooleanSetting;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class ClearWorkingMemorySetting extends BooleanSetting {
  public final static String KEY = "clear.working.memory";
  public final static boolean DEFAULT = false;

  public ClearWorkingMemorySetting() {
    super(KEY, DEFAULT);
  }
}
