/*
 * Read-only accessor that returns the boolean stored under one fixed key of the passed UiSettings;
 * it has no setter.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiFullSystemBackupIncludesUsbDrivesSetting {

    private static final String KEY = "full.system.backup.includes.usb.drives";

    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

}
