package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether a username and password is required for running a snapshot restore from an import target.
 */
@Component
public class SnapshotImportCredentialUsedSetting extends BooleanSetting {

    public static final String KEY = "dr.disk.restore.cred.use";
    /**
     * False means the import target is used without credentials.
     */
    public static final boolean DEFAULT = false;

    public SnapshotImportCredentialUsedSetting() {
        super(KEY, DEFAULT);
    }

}
