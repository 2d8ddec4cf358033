/*
 * Narrows the external resolver to a path computed from a setting store.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

public interface LocationPathResolver extends com.talrotro.locations.LocationPathResolver {

    Path resolvePath(SettingStore settingsStore);
}
