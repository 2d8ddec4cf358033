/*
 * Locates the backup set file by handing its fixed name to ConfigPath, independent of the data
 * directory setting.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupSetLocationImpl implements BackupSetLocation {

    private final ConfigPath configPath;

    @Autowired
    public BackupSetLocationImpl(ConfigPath configPath) {
        this.configPath = configPath;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        // The setting store argument is ignored, so the result does not follow data directory
        // changes.
        return configPath.resolve(LOCATION_NAME);
    }
}
