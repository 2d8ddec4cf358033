package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * If {@link SnapshotImportCredentialUsedSetting} is <code>true</code> then this setting contains an ID that can be
 * used to look for the import authentication information in the password store.
 */
@Component
public class SnapshotImportCredentialIdSetting extends StringSetting {

    public static final String KEY = "dr.disk.restore.cred.id";
    /**
     * Empty until an ID is stored; read only when SnapshotImportCredentialUsedSetting is true.
     */
    public static final String DEFAULT = "";

    public SnapshotImportCredentialIdSetting() {
        super(KEY, DEFAULT);
    }

}
