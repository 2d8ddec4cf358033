/*
 * Collects pending insight option changes in nullable fields and, on commit, merges them over the
 * stored settings before sending them to the insight service. The stored model is read once and
 * cached, falling back to a default-constructed model when the service returns nothing.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.ui.insight.InsightUiService;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.settings.UiRemoteTunnelDiscoveryDisabledSetting;
import com.jalvelio.ui.settings.UiSettings;

public class InsightUiModel {
    private final UiSettings settings;
    private final UiRemoteTunnelDiscoveryDisabledSetting uiRemoteTunnelDiscoveryDisabledSetting;
    private final InsightUiService insightUiService;
    private final TelemetryTracker telemetryTracker;
    private InsightTransferModel model = null;
    /**
     * Pending edits; null means the page did not touch that option, so the stored value is kept.
     */
    private Boolean remoteTunnelDiscoveryDisabled;
    private Boolean hideButton;
    private Boolean hideLogs;

    public InsightUiModel(UiSettings settings,
                          UiRemoteTunnelDiscoveryDisabledSetting uiRemoteTunnelDiscoveryDisabledSetting,
                          InsightUiService insightUiService,
                          TelemetryTracker telemetryTracker) {
        this.settings = settings;
        this.uiRemoteTunnelDiscoveryDisabledSetting = uiRemoteTunnelDiscoveryDisabledSetting;
        this.insightUiService = insightUiService;
        this.telemetryTracker = telemetryTracker;
    }

    public void setInsightDisabled(boolean insightDisabled) {
        remoteTunnelDiscoveryDisabled = insightDisabled;
    }

    public void setHideButton(boolean hideButton) {
        this.hideButton = hideButton;
    }

    public void setHideLogs(boolean hideLogs) {
        this.hideLogs = hideLogs;
    }

    public InsightTransferModel getModel() {
        if (model == null) {
            // When the service has no stored settings, a default-constructed model is used and
            // cached.
            model = insightUiService.read().orElseGet(InsightTransferModel::new);
        }
        return model;
    }

    public boolean isDiscoveryProfiled() {
        return uiRemoteTunnelDiscoveryDisabledSetting.isProfiled(settings);
    }

    void commit() {
        // Skips the update and telemetry when no option was set at all.
        if (remoteTunnelDiscoveryDisabled == null && hideButton == null && hideLogs == null) return;
        final InsightTransferModel model = buildModel();
        insightUiService.update(model);
        telemetryTracker.track("insight", model);
    }

    private InsightTransferModel buildModel() {
        final InsightTransferModel model = getModel();
        // For example, when only setHideLogs(true) was called, discovery and the hide-button flag
        // come from the stored model and hide-logs becomes true.
        final boolean newDiscoveryDisabled = remoteTunnelDiscoveryDisabled == null ? model.isDiscoveryDisabled() : remoteTunnelDiscoveryDisabled;
        final boolean newHideButton = hideButton == null ? model.isHideScanButton() : hideButton;
        final boolean newHideLogs = hideLogs == null ? model.isHideScanLogs() : hideLogs;
        return new InsightTransferModel(newDiscoveryDisabled, newHideButton, newHideLogs);
    }

    public boolean isLicensed() {
        return getModel().isLicensed();
    }
}
