package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * If {@link SnapshotExportCredentialUsedSetting} is <code>true</code> then this setting contains an ID that can be
 * used to look for the export authentication information in the password store.
 */
@Component
public class SnapshotExportCredentialIdSetting extends StringSetting {

    public static final String KEY = "dr.disk.backup.cred.id";
    /**
     * Empty until an ID is stored; read only when SnapshotExportCredentialUsedSetting is true.
     */
    public static final String DEFAULT = "";

    public SnapshotExportCredentialIdSetting() {
        super(KEY, DEFAULT);
    }

}
