/*
 * Exposes the setting store and persists it, failing with IOException when saving fails.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.io.IOException;

public interface LocationSettingsService {

    SettingStore getSettingStore();

    void saveSettingsStore() throws IOException;
}
