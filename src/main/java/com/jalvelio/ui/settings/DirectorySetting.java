/*
 * A directory path setting that is read, written and checked for profiling through a given
 * UiSettings.
 */
package com.jalvelio.ui.settings;

public interface DirectorySetting
{
    String getValue(UiSettings settings);

    void setValue(UiSettings settings, String value);

    boolean isProfiled(UiSettings settings);
}
