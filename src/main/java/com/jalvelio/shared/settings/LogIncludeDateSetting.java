/*
 * Declares the "log.includedate" boolean setting as a Spring component, passing the key and a
 * false default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class LogIncludeDateSetting extends BooleanSetting {

    public static final String KEY = "log.includedate";
    public static final boolean DEFAULT = false;

    public LogIncludeDateSetting() {
        super(KEY, DEFAULT);
    }
}
