package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether the automated backup failed. If a backupFailedId is also provided, the contact support message will
 * be shown.
 * @see SystemTrayFailedBackupIdSetting
 */
@Component
public class SystemTrayBackupFailedSetting extends BooleanSetting {

    public static final String KEY = "runner.backup.failed";
    /**
     * False means no automated backup failure is pending display.
     */
    public static final boolean DEFAULT = false;

    public SystemTrayBackupFailedSetting() {
        super(KEY, DEFAULT);
    }

}
