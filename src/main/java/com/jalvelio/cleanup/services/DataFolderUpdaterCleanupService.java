/*
 * Implements UpdaterCleanupService by asking FileService to delete the "update" folder under the
 * data location. The count of deleted entries is logged only when it is above zero.
 */
package com.jalvelio.cleanup.services;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.locations.DataLocation;
import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes what the updater leaves behind: the "update" folder in the data location, where
 * downloaded update packages are kept until they are installed.
 */
@Component
public class DataFolderUpdaterCleanupService implements UpdaterCleanupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataFolderUpdaterCleanupService.class);
    public static final String FOLDER_NAME = "update";

    private final DataLocation dataLocation;
    private final SettingStore settingStore;
    private final FileService fileService;
    private final StringResource strRes;

    @Autowired
    DataFolderUpdaterCleanupService(DataLocation dataLocation, SettingStore settingStore, FileService fileService,
            StringResource strRes) {
        this.dataLocation = dataLocation;
        this.settingStore = settingStore;
        this.fileService = fileService;
        this.strRes = strRes;
    }

    @Override
    public void run() {
        // The data location is resolved from the setting store on every run, so a changed location
        // is used at the next run.
        Path updates = dataLocation.resolvePath(settingStore).resolve(FOLDER_NAME);
        // This passes the disabled token rather than any task's token. The returned value is the
        // number of entries FileService reports as deleted.
        int deleted = fileService.deleteFiles(updates, strRes, CancellationToken.DISABLED);
        // A count of zero logs nothing, so runs that find nothing leave no log line.
        if (deleted > 0) {
            LOGGER.info("Removed {} updater files and folders from {}", deleted, updates);
        }
    }
}
