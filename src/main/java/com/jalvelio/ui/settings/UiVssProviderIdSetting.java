/*
 * Reads and writes a string under one fixed key, with a profiling check. In a transaction, an
 * unset key reads the default string, and setting null sends reads back to that default.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiVssProviderIdSetting {

    private static final String KEY = "vss.provider.id";

    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    public String getValue(UiSettings settings) {
        return settings.getString(KEY);
    }

    public void setValue(UiSettings settings, String provider) {
        settings.setString(KEY, provider);
    }

}
