/*
 * Names the archive folder that ArchiveHistoryLocationImpl resolves as a child of the data
 * directory.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

public interface ArchiveHistoryLocation extends com.talrotro.locations.LocationPathResolver {

    @Override
    Path resolvePath(SettingStore settingStore);

    String LOCATION_NAME = "archives";
}
