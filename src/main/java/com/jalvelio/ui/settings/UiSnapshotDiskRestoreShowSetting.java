/*
 * Boolean accessor for a fixed key that holds no state. Every call delegates to the UiSettings
 * argument, including the check for whether a profile fixes the value.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiSnapshotDiskRestoreShowSetting {

    private static final String KEY = "dr.disk.restore.show";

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
