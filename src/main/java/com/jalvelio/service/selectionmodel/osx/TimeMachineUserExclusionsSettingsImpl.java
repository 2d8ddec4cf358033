/*
 * Serves the macOS Time Machine user-exclusion switch by reading its flag from the setting store
 * on each call. Spring registers it only when OsxCondition matches.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.config.OsxCondition;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.MacOsEnableTimeMachineUserExclusionsSetting;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(OsxCondition.class)
public class TimeMachineUserExclusionsSettingsImpl implements TimeMachineUserExclusions.Settings {

    private final MacOsEnableTimeMachineUserExclusionsSetting setting;
    private final SettingStore settingStore;

    public TimeMachineUserExclusionsSettingsImpl(final MacOsEnableTimeMachineUserExclusionsSetting setting, final SettingStore settingStore) {
        this.setting = setting;
        this.settingStore = settingStore;
    }

    @Override
    public boolean isEnabled() {
        // Asks the store on every call and keeps no copy, so each configure run sees the current
        // value.
        return setting.getValue(settingStore);
    }

}
