/*
 * Implements BooleanSetting over a single key. Each call forwards to the passed UiSettings, and
 * nothing is cached between calls.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiRestoreOverwritesFilesSetting implements BooleanSetting {

    private static final String KEY = "restore.overwrites.files";

    @Override
    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    @Override
    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
