package com.jalvelio.shared.settings;

import org.springframework.stereotype.Component;

/**
 * Contains a delimited list of paths that will not be excluded from backup. For example: /access.log is on the list,
 * resulting in the path /private/var/log/apache2/access.log not being excluded.
 */
@Component
public class MacOsOverrideSystemExclusionSetting extends DelimitedStringSetting {

    /**
     * Key differs in prefix from the deprecated override settings, so old stored values are not
     * picked up here.
     */
    private static final String key = "macos.system.exclusion.doNotExcludePaths";
    private static final String defaultValue = "";

    public MacOsOverrideSystemExclusionSetting() {
        // Empty default means no paths are exempted; entries are colon-separated, so a path with a
        // colon splits in two.
        super(key, defaultValue, ":");
    }

}
