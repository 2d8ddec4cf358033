/*
 * Reads, writes and checks profiling of the boolean "dr.disk.backup.verify" key in whichever
 * UiSettings the caller passes, keeping no state of its own.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class SnapshotDiskBackupVerifySetting
{
    private static final String KEY = "dr.disk.backup.verify";

    public boolean isProfiled(UiSettings settings)
    {
        return settings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings settings)
    {
        return settings.getBoolean(KEY);
    }

    public void setValue(UiSettings settings, boolean value)
    {
        settings.setBoolean(KEY, value);
    }
}
