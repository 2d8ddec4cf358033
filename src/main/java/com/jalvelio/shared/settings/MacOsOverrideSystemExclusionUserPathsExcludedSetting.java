package com.jalvelio.shared.settings;

import org.springframework.stereotype.Component;

/**
 * Contains a delimited list of paths that will not be excluded from backup.
 */
@Component
@Deprecated
public class MacOsOverrideSystemExclusionUserPathsExcludedSetting extends DelimitedStringSetting {

    /**
     * Deprecated key kept alongside the other override lists.
     */
    private static final String key = "macos.override.system.exclusion.UserPathsExcluded";
    private static final String defaultValue = "";

    public MacOsOverrideSystemExclusionUserPathsExcludedSetting() {
        // Colon-delimited, as in the other exclusion override settings.
        super(key, defaultValue, ":");
    }

}
