/*
 * Boolean accessor for one fixed key with a profiling check, delegating each call to the
 * UiSettings argument. When that argument is a transaction, setValue reaches the store only on
 * commit.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiInstantDataServiceInstallFSRBackupSetting {

    private static final String KEY = "instantdata.service.install.fsr.backup.enabled";

    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
