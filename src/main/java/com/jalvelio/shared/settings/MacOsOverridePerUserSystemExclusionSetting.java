/*
 * Declares the "macos.system.exclusion.doNotExcludeUserPaths" setting as a colon-delimited list
 * with an empty default, so it yields no entries when left empty.
 */
package com.jalvelio.shared.settings;

import org.springframework.stereotype.Component;

@Component
public class MacOsOverridePerUserSystemExclusionSetting extends DelimitedStringSetting {

    private static final String key = "macos.system.exclusion.doNotExcludeUserPaths";
    private static final String defaultValue = "";

    public MacOsOverridePerUserSystemExclusionSetting() {
        super(key, defaultValue, ":");
    }
}
