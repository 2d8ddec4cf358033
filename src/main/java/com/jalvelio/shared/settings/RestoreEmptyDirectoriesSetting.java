/*
 * Registers the boolean setting "restore.empty.directories" with Spring. Because it defaults to
 * true, empty directories are restored until false is stored.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether empty directories will be restored.
 */
@Component
public class RestoreEmptyDirectoriesSetting extends BooleanSetting {

    public static final String KEY = "restore.empty.directories";
    public static final boolean DEFAULT = true;

    public RestoreEmptyDirectoriesSetting() {
        super(KEY, DEFAULT);
    }

}
