package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * If {@link SnapshotBackupEnabledSetting} is true then this property should contain the path where the exported files
 * are stored. This path must be a full path and should preferably not contain any links.
 */
@Component
@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
public class SnapshotExportPathSetting extends StringSetting {

    public static final String KEY = "dr.disk.backup.path";

    public SnapshotExportPathSetting() {
        // A fixed absolute path; on Windows getAbsolutePath adds the current drive, for example
        // C:\Backups\Export\Snapshot-Backup.
        super(KEY, () -> new File("/Backups/Export/Snapshot-Backup").getAbsolutePath());
    }

}
