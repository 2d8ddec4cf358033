/*
 * A boolean setting for snapshot backups stored under the key "dr.backup" rather than one matching
 * the class name; it defaults to false.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether snapshot backups are enabled.
 */
@Component
public class SnapshotBackupEnabledSetting extends BooleanSetting {

    public static final String KEY = "dr.backup";
    public static final boolean DEFAULT = false;

    public SnapshotBackupEnabledSetting() {
        super(KEY, DEFAULT);
    }

}
