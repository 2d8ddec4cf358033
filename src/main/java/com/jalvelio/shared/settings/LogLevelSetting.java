/*
 * Declares the "log.level" string setting as a Spring component, with "FINE" as its default value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class LogLevelSetting extends StringSetting {

    public static final String KEY = "log.level";
    public static final String DEFAULT = "FINE";

    public LogLevelSetting() {
        super(KEY, DEFAULT);
    }
}
