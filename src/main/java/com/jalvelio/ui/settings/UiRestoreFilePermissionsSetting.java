/*
 * A BooleanSetting bound to one key: getValue and setValue simply forward the boolean to the
 * UiSettings passed in, keeping no state.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiRestoreFilePermissionsSetting implements BooleanSetting {

    private static final String KEY = "restore.file.permissions";

    @Override
    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    @Override
    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
