/*
 * Resolves the snapshot disk restore location from SnapshotImportPathSetting, the same setting
 * SnapshotImportLocationImpl reads, so both resolve the same string.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SnapshotImportPathSetting;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotDiskRestoreLocationImpl implements SnapshotDiskRestoreLocation {

    private final SnapshotImportPathSetting snapshotImportPathSetting;

    @Autowired
    SnapshotDiskRestoreLocationImpl(SnapshotImportPathSetting snapshotImportPathSetting)
    {
        this.snapshotImportPathSetting = snapshotImportPathSetting;
    }

    /**
     * Reads the store on each call; an unparsable value makes Paths.get throw
     * java.nio.file.InvalidPathException.
     */
    @Override
    public Path resolvePath(SettingStore settingStore) {
        return Paths.get(snapshotImportPathSetting.getValue(settingStore));
    }
}
