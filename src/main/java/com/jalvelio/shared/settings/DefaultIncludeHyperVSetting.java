/*
 * Declares the "default.include.hyperv" boolean setting as a Spring component, passing the key and
 * a false default to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DefaultIncludeHyperVSetting extends BooleanSetting {

    public static final String KEY = "default.include.hyperv";
    public static final boolean DEFAULT = false;

    public DefaultIncludeHyperVSetting() {
        super(KEY, DEFAULT);
    }
}
