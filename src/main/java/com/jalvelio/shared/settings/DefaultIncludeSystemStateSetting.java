/*
 * Declares the "default.include.system.state" boolean setting as a Spring component, handing the
 * key and a default of false to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DefaultIncludeSystemStateSetting extends BooleanSetting {

    public static final String KEY = "default.include.system.state";
    public static final boolean DEFAULT = false;

    public DefaultIncludeSystemStateSetting() {
        super(KEY, DEFAULT);
    }
}
