package com.jalvelio.ui.app;

import java.io.File;

/**
 * File location for the GUI settings, allowing for persistence of data and
 * changes.
 * 
 *
 */
public interface UiSettingsLocation {

	/**
	 * File path for persisting GUI configuration data.
	 * 
	 * @return The GUI settings file.
	 */
	File getUiSettingsFile();
}
