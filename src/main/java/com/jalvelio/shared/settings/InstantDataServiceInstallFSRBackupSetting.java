/*
 * Declares the "instantdata.service.install.fsr.backup.enabled" boolean setting as a Spring
 * component, passing the key and a default of false to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class InstantDataServiceInstallFSRBackupSetting extends BooleanSetting {

    public static final String KEY = "instantdata.service.install.fsr.backup.enabled";
    public static final boolean DEFAULT = false;

    public InstantDataServiceInstallFSRBackupSetting() {
        super(KEY, DEFAULT);
    }
}
