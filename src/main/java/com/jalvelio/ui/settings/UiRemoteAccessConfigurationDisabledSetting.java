/*
 * Exposes one boolean key, and whether it is profiled, through the UiSettings handed to each call.
 * In a transaction, the profiled value wins over anything passed to setValue.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiRemoteAccessConfigurationDisabledSetting {

    private static final String KEY = "remote.access.configuration.disabled";

    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
