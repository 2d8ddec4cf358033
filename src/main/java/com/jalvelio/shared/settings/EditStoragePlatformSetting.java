/*
 * Declares a Spring component boolean setting stored under the key "server.settings.changeable",
 * with a default of false.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class EditStoragePlatformSetting extends BooleanSetting {

    public static final String KEY = "server.settings.changeable";
    public static final boolean DEFAULT = false;

    public EditStoragePlatformSetting() {
        super(KEY, DEFAULT);
    }
}
