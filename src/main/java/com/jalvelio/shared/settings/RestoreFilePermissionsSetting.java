/*
 * Registers the boolean setting "restore.file.permissions". Because it defaults to true,
 * permissions are restored unless false is stored under that key.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Defines whether file permissions will be restored.
 */
@Component
public class RestoreFilePermissionsSetting extends BooleanSetting {

    public static final String KEY = "restore.file.permissions";
    public static final boolean DEFAULT = true;

    public RestoreFilePermissionsSetting() {
        super(KEY, DEFAULT);
    }

}
