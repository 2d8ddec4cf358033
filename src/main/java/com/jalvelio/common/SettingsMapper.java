/*
 * Looks up one setting in a string map as an Optional.
 */
package com.jalvelio.common;

import java.util.Map;
import java.util.Optional;

public class SettingsMapper {
    /**
     * A key that is present but mapped to null makes Optional.of throw NullPointerException.
     */
    public static Optional<String> getSetting(final Map<String, String> settings, final String setting) {
        if (settings.containsKey(setting))
            return Optional.of(settings.get(setting));
        return Optional.empty();
    }
}
