/*
 * Resolves the archive history folder by appending the archive name to whatever DataLocation
 * yields for the same setting store.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchiveHistoryLocationImpl implements ArchiveHistoryLocation {

    private final DataLocation dataLocation;

    @Autowired
    public ArchiveHistoryLocationImpl(DataLocation dataLocation) {
        this.dataLocation = dataLocation;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        // With a data directory of /srv/data this returns /srv/data/archives.
        return dataLocation.resolvePath(settingStore).resolve(LOCATION_NAME);
    }
}
