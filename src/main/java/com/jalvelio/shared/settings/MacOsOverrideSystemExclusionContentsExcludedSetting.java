/*
 * Declares the "macos.override.system.exclusion.ContentsExcluded" setting as a colon-delimited
 * list with an empty default; although marked @Deprecated, it is still registered as a Spring
 * component.
 */
package com.jalvelio.shared.settings;

import org.springframework.stereotype.Component;

@Component
@Deprecated
public class MacOsOverrideSystemExclusionContentsExcludedSetting extends DelimitedStringSetting {

    private static final String key = "macos.override.system.exclusion.ContentsExcluded";
    private static final String defaultValue = "";

    public MacOsOverrideSystemExclusionContentsExcludedSetting() {
        super(key, defaultValue, ":");
    }
}
