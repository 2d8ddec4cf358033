package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * If a symbolic link is not valid upon selecting to back up, it will generate a warning. If that symbolic link is on
 * the list of exclusions, that warning will be ignored.
 */
@Component
public class SymlinkWarningExclusionsSetting extends StringSetting {

    public static final String KEY = "symlink.warning.exclusions";
    /**
     * Plain string, not a delimited list type, so any splitting happens elsewhere.
     */
    public static final String DEFAULT = "";

    public SymlinkWarningExclusionsSetting() {
        super(KEY, DEFAULT);
    }

}
