/*
 * Declares the "macos.system.exclusion.doNotExcludePerVolumePaths" setting as a colon-delimited
 * list with an empty default, so it yields no entries when left empty.
 */
package com.jalvelio.shared.settings;

import org.springframework.stereotype.Component;

@Component
public class MacOsOverridePerVolumeSystemExclusionSetting extends DelimitedStringSetting {

    private static final String key = "macos.system.exclusion.doNotExcludePerVolumePaths";
    private static final String defaultValue = "";

    public MacOsOverridePerVolumeSystemExclusionSetting() {
        super(key, defaultValue, ":");
    }
}
