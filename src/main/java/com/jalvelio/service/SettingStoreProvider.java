package com.jalvelio.service;

import com.jalvelio.settings.SettingStore;

/**
 * Exposes a SettingStore instance.
 */
public interface SettingStoreProvider {
    /**
     * The store that setting lookups such as getValue(settingStore) read from.
     */
    SettingStore getSettingStore();
}
