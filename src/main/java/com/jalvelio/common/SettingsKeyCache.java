/*
 * Immutable pair of two settings key strings, stored as given; neither is checked for null.
 */
package com.jalvelio.common;

public class SettingsKeyCache {

    private final String settingsKeyDisk;
    private final String settingsKeyNew;

    public SettingsKeyCache(final String settingsKeyDisk, final String settingsKeyNew) {
        this.settingsKeyDisk = settingsKeyDisk;
        this.settingsKeyNew = settingsKeyNew;
    }

    public String getSettingsKeyDisk() {
        return settingsKeyDisk;
    }

    public String getSettingsKeyNew() {
        return settingsKeyNew;
    }
}
