/*
 * Declares the "macos.include.volumes" boolean setting as a Spring component, with a private key
 * and a private default of false.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class MacOsIncludeVolumesSetting extends BooleanSetting {

    private static final String key = "macos.include.volumes";
    private static final boolean defaultValue = false;

    public MacOsIncludeVolumesSetting() {
        super(key, defaultValue);
    }
}
