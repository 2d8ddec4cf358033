/*
 * Stores a location path into a setting store.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

public interface LocationSettingSetter {

    void setLocation(SettingStore settingsStore, Path path);

}
