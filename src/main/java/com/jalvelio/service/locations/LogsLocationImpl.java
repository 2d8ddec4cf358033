/*
 * Reads and writes the log directory through LogDirectorySetting in a setting store that the
 * caller passes in. resolvePath turns the stored string into a Path, and setLocation stores a
 * path. Because the store is an argument, the caller chooses which store is read or changed.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LogDirectorySetting;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LogsLocationImpl implements LogsLocationIO, com.talrotro.locations.LogsLocation {
	private final LogDirectorySetting logDirectorySetting;

	@Autowired
	public LogsLocationImpl(LogDirectorySetting logDirectorySetting) {
		this.logDirectorySetting = logDirectorySetting;
	}

	@Override
	public Path resolvePath(SettingStore settingStore) {
		return Paths.get(logDirectorySetting.getValue(settingStore));
	}

	@Override
	public void setLocation(SettingStore settingStore, Path path) {
		// The path is stored in absolute form, so a relative input is fixed against the working
		// directory at the moment it is saved.
		logDirectorySetting.setValue(settingStore, path.toAbsolutePath().toString());
	}
}
