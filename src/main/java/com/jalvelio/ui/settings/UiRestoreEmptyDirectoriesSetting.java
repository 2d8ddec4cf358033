/*
 * Implements BooleanSetting for one fixed key, so callers can treat it like other boolean
 * settings; both methods delegate to the passed UiSettings.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiRestoreEmptyDirectoriesSetting implements BooleanSetting {

    private static final String KEY = "restore.empty.directories";

    @Override
    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    @Override
    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
