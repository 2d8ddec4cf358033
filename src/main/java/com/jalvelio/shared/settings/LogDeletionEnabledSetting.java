/*
 * Declares the "log.deleteold" boolean setting as a Spring component, handing the key and a
 * default of false to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class LogDeletionEnabledSetting extends BooleanSetting {

    public static final String KEY = "log.deleteold";
    public static final boolean DEFAULT = false;

    public LogDeletionEnabledSetting() {
        super(KEY, DEFAULT);
    }
}
