/*
 * Resolves the UI's log and GUI settings files inside the shared configuration directory, on top
 * of the location logic inherited from the shared startup class.
 */
package com.jalvelio.ui.app;

import com.jalvelio.shared.startup.DefaultAppLocations;
import com.jalvelio.shared.startup.StartupFailedException;

import java.io.File;

/**
 * Default implementation of {@link UiAppLocations}.
 * 
 */
public class DefaultUiAppLocations extends DefaultAppLocations implements UiAppLocations {

    private static final String LOG_CONFIG_FILE = "ui-log.properties";
    private static final String GUI_CONFIG_FILE = "backupgui.properties";

    /**
     * Construction can fail with StartupFailedException raised by the superclass.
     */
    public DefaultUiAppLocations() throws StartupFailedException {
        super();
    }

    @Override
    public File getLogSettingsFile() {
        return new File(getConfigDir(), LOG_CONFIG_FILE);
    }

    @Override
    public File getUiSettingsFile() {
        return new File(getConfigDir(), GUI_CONFIG_FILE);
    }
}
