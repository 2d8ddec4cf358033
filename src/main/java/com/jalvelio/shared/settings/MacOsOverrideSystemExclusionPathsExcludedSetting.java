package com.jalvelio.shared.settings;

import org.springframework.stereotype.Component;

/**
 * Contains a delimited list of paths that will not be excluded from backup.
 */
@Component
@Deprecated
public class MacOsOverrideSystemExclusionPathsExcludedSetting extends DelimitedStringSetting {

    /**
     * Deprecated key; the current list lives under macos.system.exclusion.doNotExcludePaths.
     */
    private static final String key = "macos.override.system.exclusion.PathsExcluded";
    private static final String defaultValue = "";

    public MacOsOverrideSystemExclusionPathsExcludedSetting() {
        // Colon is the delimiter, so paths themselves must not contain one.
        super(key, defaultValue, ":");
    }

}
