/*
 * Builds each account's backup folder by nesting the credentials id under the backup history
 * folder, so it moves whenever the data directory setting changes.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupAccountLocationImpl implements BackupAccountLocation {

    private final BackupHistoryLocation backupHistoryLocation;

    @Autowired
    public BackupAccountLocationImpl(BackupHistoryLocation backupHistoryLocation) {
        this.backupHistoryLocation = backupHistoryLocation;
    }

    @Override
    public Path resolvePath(SettingStore settingStore, UUID credentialsId) {
        // credentialsId must be non-null; e.g. history folder /srv/data/history yields
        // /srv/data/history/ followed by the hyphenated UUID.
        return backupHistoryLocation.resolvePath(settingStore).resolve(credentialsId.toString());
    }
}
