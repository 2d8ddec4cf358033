/*
 * Wraps one boolean key for the given UiSettings. isProfiled matters to callers because, in a
 * transaction, a value set for a profiled key is neither read back nor committed.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiDefaultIncludeSystemStateSetting {

    private static final String KEY = "default.include.system.state";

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
