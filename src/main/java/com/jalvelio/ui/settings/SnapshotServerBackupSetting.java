/*
 * Checks profiling of, and writes, the boolean "dr.server.backup" key in a passed UiSettings. It
 * offers no getter and keeps no state.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class SnapshotServerBackupSetting
{
    private static final String KEY = "dr.server.backup";

    public boolean isProfiled(UiSettings settings)
    {
        return settings.isProfiled(KEY);
    }

    public void setValue(UiSettings settings, boolean value)
    {
        settings.setBoolean(KEY, value);
    }
}
