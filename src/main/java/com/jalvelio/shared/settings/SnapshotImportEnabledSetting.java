package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether the snapshot import/export and restore UI elements should be shown to the user.
 */
@Component
public class SnapshotImportEnabledSetting extends BooleanSetting {

    /**
     * Key says show, so this controls UI visibility; hidden by default.
     */
    public static final String KEY = "dr.disk.restore.show";
    public static final boolean DEFAULT = false;

    public SnapshotImportEnabledSetting() {
        super(KEY, DEFAULT);
    }

}
