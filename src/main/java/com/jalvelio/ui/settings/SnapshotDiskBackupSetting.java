/*
 * Checks profiling of, and writes, the boolean "dr.disk.backup" key in a passed UiSettings. It
 * offers no getter and keeps no state.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class SnapshotDiskBackupSetting
{
    private static final String KEY = "dr.disk.backup";

    public boolean isProfiled(UiSettings settings)
    {
        return settings.isProfiled(KEY);
    }

    public void setValue(UiSettings settings, boolean value)
    {
        settings.setBoolean(KEY, value);
    }
}
