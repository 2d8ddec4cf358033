/*
 * Reads, sets and checks profiling of one boolean key through the passed UiSettings. In a
 * transaction, the key's default applies until a value is set or profiled.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiSnapshotBackupEnabledSetting {

    private static final String KEY = "dr.backup";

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
