/*
 * Declares the "macos.system.exclusion.enableTimeMachineUserExclusions" boolean setting as a
 * Spring component; its key and false default are private, so other code cannot reference them.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class MacOsEnableTimeMachineUserExclusionsSetting extends BooleanSetting {

    private static final String key = "macos.system.exclusion.enableTimeMachineUserExclusions";
    private static final boolean defaultValue = false;

    public MacOsEnableTimeMachineUserExclusionsSetting() {
        super(key, defaultValue);
    }
}
