/*
 * Marker type for the logs directory setting; it adds nothing to DirectorySetting.
 */
package com.jalvelio.ui.settings;

public interface LogsDirectorySetting extends DirectorySetting
{
}
