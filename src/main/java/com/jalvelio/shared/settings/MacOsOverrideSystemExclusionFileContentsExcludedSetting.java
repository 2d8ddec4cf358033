package com.jalvelio.shared.settings;

import org.springframework.stereotype.Component;

/**
 * Contains a delimited list of paths that will not be excluded from backup.
 */
@Component
@Deprecated
public class MacOsOverrideSystemExclusionFileContentsExcludedSetting extends DelimitedStringSetting {

    /**
     * Key under the override prefix; with the class deprecated, stored values here are read only
     * for backward compatibility.
     */
    private static final String key = "macos.override.system.exclusion.FileContentsExcluded";
    private static final String defaultValue = "";

    public MacOsOverrideSystemExclusionFileContentsExcludedSetting() {
        // Entries are split on a colon, so a path containing a colon cannot be listed.
        super(key, defaultValue, ":");
    }

}
