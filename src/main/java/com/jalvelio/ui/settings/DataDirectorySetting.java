/*
 * Marker type for the data directory setting; it adds nothing to DirectorySetting.
 */
package com.jalvelio.ui.settings;

public interface DataDirectorySetting extends DirectorySetting
{
}
