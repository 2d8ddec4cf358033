/*
 * Reads, writes and checks profiling of the boolean "backup.full.mode" key in whichever UiSettings
 * the caller passes, keeping no state of its own.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiBackupFullModeSetting
{
    private static final String KEY = "backup.full.mode";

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
