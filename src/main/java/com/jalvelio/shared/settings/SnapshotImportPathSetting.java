package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * If {@link SnapshotImportEnabledSetting} is true then this property should contain the path where the import files
 * are located.
 */
@Component
@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
public class SnapshotImportPathSetting extends StringSetting {

    public static final String KEY = "dr.disk.restore.path";

    public SnapshotImportPathSetting() {
        // Absolute path resolved at read time; on Windows the current drive is prepended.
        super(KEY, () -> new File("/Backups/Import/Snapshot-Restore").getAbsolutePath());
    }

}
