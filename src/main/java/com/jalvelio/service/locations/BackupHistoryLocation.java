/*
 * Names the backup history folder that BackupHistoryLocationImpl resolves as a child of the data
 * directory.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

public interface BackupHistoryLocation extends com.talrotro.locations.LocationPathResolver {

    @Override
    Path resolvePath(SettingStore settingStore);

    String LOCATION_NAME = "history";
}
