/*
 * Resolves the restore default path by reading RestoreDefaultPathSetting from the SettingStore
 * passed in and turning that string into a Path.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.RestoreDefaultPathSetting;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RestoreDefaultLocationImpl implements RestoreDefaultLocation {

    private final RestoreDefaultPathSetting restoreDefaultPathSetting;

    @Autowired
    RestoreDefaultLocationImpl(RestoreDefaultPathSetting restoreDefaultPathSetting) {
        this.restoreDefaultPathSetting = restoreDefaultPathSetting;
    }

    /**
     * Reads the setting on every call; a string that Paths.get cannot parse raises
     * java.nio.file.InvalidPathException to the caller.
     */
    @Override
    public Path resolvePath(SettingStore settingStore) {
        return Paths.get(restoreDefaultPathSetting.getValue(settingStore));
    }
}
