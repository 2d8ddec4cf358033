/*
 * Source of fallback values, which a transaction reads as strings when it holds no value for a
 * key.
 */
package com.jalvelio.ui.settings;

public interface UiSettingsDefaults {

    boolean getBoolean(String key);

    String getString(String key);

    int getInteger(String key);

}
