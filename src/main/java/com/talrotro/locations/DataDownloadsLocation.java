package com.talrotro.locations;

import com.jalvelio.service.locations.DataLocation;
import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads go to the "Downloads" folder inside the data location, so they move with it.
 */
@Component
public class DataDownloadsLocation implements DownloadsLocation {

    static final String FOLDER_NAME = "Downloads";

    private final DataLocation dataLocation;
    private final SettingStore settingStore;

    @Autowired
    public DataDownloadsLocation(DataLocation dataLocation, SettingStore settingStore) {
        this.dataLocation = dataLocation;
        this.settingStore = settingStore;
    }

    /**
     * Read on each call, so a moved data location takes effect at once.
     */
    @Override
    public Path getValue() {
        // Nothing is cached; e.g. a data location of /data gives /data/Downloads, and after a move
        // the next call returns the new folder.
        return dataLocation.resolvePath(settingStore).resolve(FOLDER_NAME);
    }
}
