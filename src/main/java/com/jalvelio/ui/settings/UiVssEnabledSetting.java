/*
 * Exposes one boolean key through the given UiSettings. When the key is profiled in a transaction,
 * setValue is recorded but ignored by reads and by commit.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiVssEnabledSetting {

    private static final String KEY = "backup.enable.vss";

    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    public void setValue(UiSettings settings, boolean enabled) {
        settings.setBoolean(KEY, enabled);
    }

}
