/*
 * Reads and writes an integer under a fixed key. In a transaction, a stored value that is not a
 * decimal integer makes the read throw NumberFormatException.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiPasswordSetting {

    private static final String KEY = "security.last_level";

    public int getValue(UiSettings settings) {
        return settings.getInteger(KEY);
    }

    public void setValue(UiSettings settings, int value) {
        settings.setInteger(KEY, value);
    }

}
