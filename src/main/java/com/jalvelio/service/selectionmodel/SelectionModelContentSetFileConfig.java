package com.jalvelio.service.selectionmodel;

import java.io.File;

/**
 * Configuration class for SelectionModelContentSetFileConfig that streamlines access to module-specific file locations
 * used by content editor.
 */
public interface SelectionModelContentSetFileConfig {
    /**
     * Returns the config directory of the app.
     * @return the config directory of the app.
     */
    File getConfigDir();

    /**
     * The data location of the filter model file (json format).
     * @return the data location of the filter model file.
     */
    File getFiltersFile();

    /**
     * The profiled data location of the "a5profile.properties" (user settings) file.
     * @return the profiled data location of the "a5profile.properties" file.
     */
    File getProfiledUserSettingsFile();

    /**
     * The profiled data location of the "p_system2.properties" (lock-down) file.
     * @return the profiled data location of the "p_system2.properties" file.
     */
    File getProfiledLockDownFile();

    /**
     * The data location of the user settings file.
     * @return the data location of the user settings file.
     */
    File getUserSettingsFile();
}
