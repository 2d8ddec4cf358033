/*
 * Declares the "debug.endpoints.enabled" boolean setting as a Spring component, passing its key
 * and a false default to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DebugEndpointsEnabledSetting extends BooleanSetting {

    public static final String KEY = "debug.endpoints.enabled";
    public static final boolean DEFAULT = false;

    public DebugEndpointsEnabledSetting() {
        super(KEY, DEFAULT);
    }
}
