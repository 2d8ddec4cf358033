/*
 * Reads and writes the data directory through DataDirectorySetting; one bean serves both
 * DataLocation readers and DataLocationIO writers, so both go through the same setting.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DataDirectorySetting;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class DataLocationImpl implements DataLocationIO, DataLocation {

    private final DataDirectorySetting dataDirectorySetting;

    @Autowired
    public DataLocationImpl(DataDirectorySetting dataPathSetting) {
        this.dataDirectorySetting = dataPathSetting;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        // The string held by the setting becomes the path as is; one the file system rejects makes
        // Paths.get throw InvalidPathException.
        return Paths.get(dataDirectorySetting.getValue(settingStore));
    }

    @Override
    public void setLocation(SettingStore settingsStore, Path path) {
        // Made absolute before storing, so "data" given while the working directory is /opt/app is
        // stored as /opt/app/data.
        dataDirectorySetting.setValue(settingsStore, path.toAbsolutePath().toString());
    }
}
