package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether the original drive notice is to be displayed once upon entering the file browser.
 */
@Component
public class RestoreOriginalLocationSetting extends BooleanSetting {

    public static final String KEY = "restore.original.location";
    /**
     * False by default, so the notice is not shown unless set.
     */
    public static final boolean DEFAULT = false;

    public RestoreOriginalLocationSetting() {
        super(KEY, DEFAULT);
    }

}
