/*
 * A setting bound to a key given at construction. It serves DirectorySetting's string read, write
 * and profiling check by delegating to the passed UiSettings.
 */
package com.jalvelio.ui.settings;

class UiSettingImpl implements DirectorySetting {

    private final String key;

    UiSettingImpl(String key) {
        this.key = key;
    }

    @Override
    public String getValue(UiSettings settings) {
        // getValue and getString return the same result; the public string pair allows direct use.
        return getString(settings);
    }

    @Override
    public void setValue(UiSettings settings, String newValue) {
        setString(settings, newValue);
    }

    @Override
    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(key);
    }

    public String getString(UiSettings settings) {
        return settings.getString(key);
    }

    public void setString(UiSettings settings, String value) {
        settings.setString(key, value);
    }

}
