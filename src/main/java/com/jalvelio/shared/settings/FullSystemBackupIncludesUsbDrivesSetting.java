/*
 * Declares the "full.system.backup.includes.usb.drives" boolean setting as a Spring component; its
 * default of true is passed literally, without a DEFAULT constant.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class FullSystemBackupIncludesUsbDrivesSetting extends BooleanSetting {
    public static final String KEY = "full.system.backup.includes.usb.drives";

    public FullSystemBackupIncludesUsbDrivesSetting() {
        super(KEY, true);
    }
}
