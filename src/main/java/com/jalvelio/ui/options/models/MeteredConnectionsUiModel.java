/*
 * Presents the backup-over-metered-connection setting to the options page. It reads and writes the
 * setting through the settings object it was given, and asks the detection service about metered
 * connections.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.ui.MeteredConnectionDetectionUiService;
import com.jalvelio.ui.settings.UiBackupOverMeteredConnectionSetting;
import com.jalvelio.ui.settings.UiSettings;

public class MeteredConnectionsUiModel {

    private final UiBackupOverMeteredConnectionSetting uiBackupOverMeteredConnectionSetting;
    private final UiSettings settings;
    private final MeteredConnectionDetectionUiService meteredConnectionDetectionUiService;

    public MeteredConnectionsUiModel(
            UiBackupOverMeteredConnectionSetting uiBackupOverMeteredConnectionSetting,
            UiSettings settings,
            MeteredConnectionDetectionUiService meteredConnectionDetectionUiService) {
        this.uiBackupOverMeteredConnectionSetting = uiBackupOverMeteredConnectionSetting;
        this.settings = settings;
        this.meteredConnectionDetectionUiService = meteredConnectionDetectionUiService;
    }

    public Boolean isMeteredConnectionSupported() {
        return meteredConnectionDetectionUiService.meteredConnectionSupported();
    }

    public boolean isProfiled() {
        // A profiled setting blocks changes in changeMeteredConnectionSetting.
        return uiBackupOverMeteredConnectionSetting.isProfiled(settings);
    }

    public boolean isSelected() {
        return uiBackupOverMeteredConnectionSetting.getValue(settings);
    }

    public void changeMeteredConnectionSetting(boolean settingValue) {
        // Writes only when the setting is not profiled and the new value differs from the current
        // one, so unchanged values cause no write.
        if (!isProfiled() && isSelected() != settingValue) {
            this.uiBackupOverMeteredConnectionSetting.setValue(settings, settingValue);
        }
    }

    public boolean showBackupWarning() {
        // True only when the setting is false and the detection service reports a metered
        // connection is active right now.
        return !isSelected() && meteredConnectionDetectionUiService.meteredConnectionActive();
    }
}
