/*
 * Resolves the root data directory from a setting store; archive and backup history build under
 * it.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

public interface DataLocation extends com.talrotro.locations.LocationPathResolver {
    @Override
    Path resolvePath(SettingStore settingStore);
}
