/*
 * Resolves the snapshot import path by converting the SnapshotImportPathSetting value held in the
 * given SettingStore to a Path. The class is package-private, so other packages reach it through
 * SnapshotImportLocation.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SnapshotImportPathSetting;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SnapshotImportLocationImpl implements com.jalvelio.service.locations.SnapshotImportLocation {

    private final SnapshotImportPathSetting snapshotImportPathSetting;

    @Autowired
    public SnapshotImportLocationImpl(
                                      SnapshotImportPathSetting snapshotImportPathSetting)
    {
        this.snapshotImportPathSetting = snapshotImportPathSetting;
    }

    /**
     * Each call re-reads the store; Paths.get rejects an unparsable value with
     * java.nio.file.InvalidPathException.
     */
    @Override
    public Path resolvePath(SettingStore settingStore) {
        return Paths.get(snapshotImportPathSetting.getValue(settingStore));
    }
}
