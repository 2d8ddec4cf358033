/*
 * Gives typed boolean access to one fixed settings key, and tells whether that key is profiled.
 * Every call goes straight to the UiSettings passed in, so the component holds no state.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiDefaultIncludeLocalFilesSetting {

    private static final String KEY = "default.include.local.files";

    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
