package com.jalvelio.service.locations;

import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The application's working files (system information, Capita's database dumps) go in the data
 * location, as it is set when they are written.
 */
@Component
class ApplicationStoragePathImpl implements ApplicationStoragePath {

    private final DataLocation dataLocation;
    private final SettingStore settingStore;

    @Autowired
    ApplicationStoragePathImpl(DataLocation dataLocation, SettingStore settingStore) {
        this.dataLocation = dataLocation;
        this.settingStore = settingStore;
    }

    @Override
    public Path getPath() {
        // Resolved on every call rather than cached in a field, so each caller gets the location
        // as currently set.
        return dataLocation.resolvePath(settingStore);
    }
}
