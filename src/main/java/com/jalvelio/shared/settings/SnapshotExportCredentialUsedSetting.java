package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether a username and password is required for running a snapshot backup to an export target.
 */
@Component
public class SnapshotExportCredentialUsedSetting extends BooleanSetting {

    public static final String KEY = "dr.disk.backup.cred.use";
    /**
     * False means the export target is used without credentials.
     */
    public static final boolean DEFAULT = false;

    public SnapshotExportCredentialUsedSetting() {
        super(KEY, DEFAULT);
    }

}
