/*
 * Gets and sets one boolean under a fixed key through the passed UiSettings. Unlike most accessors
 * here, it offers no profiling check.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiEditStoragePlatformSetting {

    private static final String KEY = "server.settings.changeable";

    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
