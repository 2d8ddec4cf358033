/*
 * Declares the "log.missing.profiled.inclusions" boolean setting as a Spring component, passing
 * the key and a default of true to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class LogMissingProfiledInclusionsSetting extends BooleanSetting {

    public static final String KEY = "log.missing.profiled.inclusions";
    public static final boolean DEFAULT = true;

    public LogMissingProfiledInclusionsSetting() {
        super(KEY, DEFAULT);
    }
}
