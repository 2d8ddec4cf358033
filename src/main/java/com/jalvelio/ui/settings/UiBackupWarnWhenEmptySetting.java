/*
 * Gives read-only access to the boolean "backup.warn.when.empty" key; it has no setter and no
 * profile check.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiBackupWarnWhenEmptySetting
{
    private static final String KEY = "backup.warn.when.empty";

    public boolean getValue(UiSettings settings)
    {
        return settings.getBoolean(KEY);
    }

}
