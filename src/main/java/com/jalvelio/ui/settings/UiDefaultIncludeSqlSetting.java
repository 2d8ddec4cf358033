/*
 * Stateless accessor for one boolean key. Reads, writes and the profiled check all delegate to the
 * given UiSettings, and in a transaction a profiled value overrides any value set.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiDefaultIncludeSqlSetting {

    private static final String KEY = "default.include.sql";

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
