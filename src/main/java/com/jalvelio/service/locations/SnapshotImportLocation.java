/*
 * Public resolver type for the snapshot import path, redeclaring resolvePath from
 * LocationPathResolver.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.talrotro.locations.LocationPathResolver;

import java.nio.file.Path;

public interface SnapshotImportLocation extends LocationPathResolver {
    @Override
    Path resolvePath(SettingStore settingStore);
}
