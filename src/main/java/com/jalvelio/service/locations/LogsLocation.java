/*
 * Resolves the logs folder path from a given setting store.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

public interface LogsLocation extends LocationPathResolver {
	@Override
	Path resolvePath(SettingStore settingStore);
}
