package com.jalvelio.common;

import com.jalvelio.settings.SettingStore;

/**
 * Posted on the event bus when the settings have been replaced, e.g. after a retrieval from the
 * platform, with the settings before and after.
 */
public class SettingsChangedEvent {

    private final SettingStore oldSettings;
    private final SettingStore newSettings;

    /**
     * Both stores are kept as passed in, so listeners can compare old and new to find what
     * changed.
     */
    public SettingsChangedEvent(SettingStore oldSettings, SettingStore newSettings) {
        this.oldSettings = oldSettings;
        this.newSettings = newSettings;
    }

    public SettingStore getOldSettings() {
        return oldSettings;
    }

    public SettingStore getNewSettings() {
        return newSettings;
    }
}
