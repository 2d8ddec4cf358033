/*
 * Builds a VolumeFilter from the settings in a SettingStore.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;

public interface VolumeFilterService {

    VolumeFilter create(SettingStore settingStore);
}
