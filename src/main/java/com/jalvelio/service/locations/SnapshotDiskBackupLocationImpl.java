/*
 * Resolves the snapshot disk backup location from SnapshotExportPathSetting by converting the
 * setting's string value in the given SettingStore to a Path.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SnapshotExportPathSetting;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SnapshotDiskBackupLocationImpl implements SnapshotDiskBackupLocation {

    private final SnapshotExportPathSetting snapshotExportPathSetting;

    @Autowired
    SnapshotDiskBackupLocationImpl(
                                   SnapshotExportPathSetting snapshotExportPathSetting)
    {
        this.snapshotExportPathSetting = snapshotExportPathSetting;
    }

    /**
     * Nothing is cached, so each call reads the store; an unparsable value makes Paths.get throw
     * java.nio.file.InvalidPathException.
     */
    @Override
    public Path resolvePath(SettingStore settingStore) {
        return Paths.get(snapshotExportPathSetting.getValue(settingStore));
    }
}
