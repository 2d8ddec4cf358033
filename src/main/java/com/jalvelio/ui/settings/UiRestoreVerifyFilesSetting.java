/*
 * BooleanSetting for one fixed key that delegates both methods to the given UiSettings; the
 * component itself keeps no value.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiRestoreVerifyFilesSetting implements BooleanSetting {

    private static final String KEY = "restore.verify.files";

    @Override
    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    @Override
    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
