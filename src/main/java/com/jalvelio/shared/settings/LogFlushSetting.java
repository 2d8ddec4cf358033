/*
 * Declares the "log.flush" boolean setting as a Spring component, passing the key and a false
 * default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class LogFlushSetting extends BooleanSetting {

    public static final String KEY = "log.flush";
    public static final boolean DEFAULT = false;

    public LogFlushSetting() {
        super(KEY, DEFAULT);
    }
}
