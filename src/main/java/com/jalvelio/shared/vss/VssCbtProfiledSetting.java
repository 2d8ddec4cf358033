/*
 * Holds the setting keys for change-block-tracking options.
 */
package com.jalvelio.shared.vss;

public class VssCbtProfiledSetting {
    public static final String ENABLED = "cbt.enabled";
    public static final String FILE_SIZE_THRESHOLD = "cbt.file_size_threshold";
}
