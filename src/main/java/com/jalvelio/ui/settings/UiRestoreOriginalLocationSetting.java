/*
 * A BooleanSetting for one fixed key; values pass through the given UiSettings, so they are
 * visible only within that settings object until it commits.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiRestoreOriginalLocationSetting implements BooleanSetting {

    private static final String KEY = "restore.original.location";

    @Override
    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    @Override
    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
