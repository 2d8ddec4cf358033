/*
 * A string path setting with a profiling check, read and written through UiSettings.
 */
package com.jalvelio.ui.settings;

public interface SnapshotDiskBackupPathSetting
{
    boolean isProfiled(UiSettings settings);
    String getString(UiSettings settings);
    void setString(UiSettings settings, String value);
}
