/*
 * Holds the "linux.include.filesystem.types" string setting, whose key and empty default stay
 * private, and splits it into a comma-separated, trimmed array.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class LinuxIncludeFilesystemTypesSetting extends StringSetting {
    private static final String KEY = "linux.include.filesystem.types";
    private static final String DEFAULT = "";

    public LinuxIncludeFilesystemTypesSetting() {
        super(KEY, DEFAULT);
    }

    public String[] getWhitelist(SettingStore store) {
        String s = this.getValue(store);
        // Empty input is not special-cased: "" splits to one empty element, while " ext4, xfs "
        // becomes [ext4, xfs] once each part is trimmed.
        String[] whitelist = s.split(",");

        for (int i = 0; i < whitelist.length; i++) {
            whitelist[i] = whitelist[i].trim();
        }

        return whitelist;
    }
}
