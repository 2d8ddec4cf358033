/*
 * Resolves the backup history folder beneath the configured data directory;
 * BackupAccountLocationImpl builds per-account folders on top of this result.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupHistoryLocationImpl implements BackupHistoryLocation {

    private final DataLocation dataLocation;

    @Autowired
    public BackupHistoryLocationImpl(DataLocation dataLocation) {
        this.dataLocation = dataLocation;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        // E.g. data directory /srv/data gives /srv/data/history.
        return dataLocation.resolvePath(settingStore).resolve(LOCATION_NAME);
    }
}
