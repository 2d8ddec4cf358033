/*
 * Declares the "default.include.local.files" boolean setting as a Spring component, handing the
 * key and a default of false to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DefaultIncludeLocalFilesSetting extends BooleanSetting {

    public static final String KEY = "default.include.local.files";
    public static final boolean DEFAULT = false;

    public DefaultIncludeLocalFilesSetting() {
        super(KEY, DEFAULT);
    }
}
