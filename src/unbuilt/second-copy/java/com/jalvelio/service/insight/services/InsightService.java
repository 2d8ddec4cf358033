/*
 * Serves the INSIGHT feature. It keeps a list of scan records in a meta-info store and maps a
 * transfer model to and from two settings. Scans are read through ScanAnalysisIOService and
 * filtered to those dated on the current UTC day. Adding a scan rewrites the store with that
 * filtered list plus the new entry, so entries from other days are dropped on each write. Settings
 * are read and written against a caller-supplied SettingStore: a discovery-disabled flag and a
 * comma-joined list of hidden UI element names.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.service.insight.ScanAnalysisIOService;
import com.jalvelio.service.insight.models.ScanAnalysisMetaInfo;
import com.jalvelio.service.insight.models.ScanAnalysisMetaInfo.Scan;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.InsightUIHiddenOptionsSetting;
import com.jalvelio.shared.settings.RemoteTunnelDiscoveryDisabledSetting;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InsightService implements IdentifiableFeature {

    public static final String META_INFO = "ScanInfo.json";

    private final RemoteTunnelDiscoveryDisabledSetting remoteTunnelDiscoveryDisabledSetting;
    private final InsightUIHiddenOptionsSetting insightUIHiddenOptionsSetting;
    private final LicensedCheck licensedCheck;
    private final ScanAnalysisIOService ioService;

    /**
     * Supplies the licence flag that getInsightSettings reports; it is queried on every call
     * rather than stored.
     */
    public interface LicensedCheck {
        boolean check();
    }

    /**
     * The constant names are what the hidden-options setting stores, so renaming one makes stored
     * values fail to parse in getHiddenUIElements.
     */
    private enum HiddenUIElements {
        BUTTON, LOGS
    }

    @Autowired
    public InsightService(RemoteTunnelDiscoveryDisabledSetting remoteTunnelDiscoveryDisabledSetting,
                          InsightUIHiddenOptionsSetting insightUIHiddenOptionsSetting, LicensedCheck licensedCheck, ScanAnalysisIOService ioService) {
        this.remoteTunnelDiscoveryDisabledSetting = remoteTunnelDiscoveryDisabledSetting;
        this.insightUIHiddenOptionsSetting = insightUIHiddenOptionsSetting;
        this.licensedCheck = licensedCheck;
        this.ioService = ioService;
    }

    public List<Scan> getLatestScans() {
        // Both sides are truncated to whole days, so a scan counts only if it falls on the same
        // UTC calendar day. For example, a scan at 23:59 yesterday is excluded at 00:01 today.
        Instant now = Instant.now().truncatedTo(ChronoUnit.DAYS);
        return ioService.getMetaInfo().map(ScanAnalysisMetaInfo::getScans).orElseGet(Collections::emptyList)
                .stream()
                .filter(scan -> recentScan(scan, now)).collect(Collectors.toList());
    }

    /**
     * This is a read-modify-write: today's scans plus the new one replace whatever was stored. A
     * new entry dated on another day is written but then filtered out by the next read.
     */
    public void addScanInfo(Instant date, ScanAnalysisTaskRequest request) throws IOException {
        var currentScans = getLatestScans();
        currentScans.add(new Scan(date, request));
        ioService.setMetaInfo(new ScanAnalysisMetaInfo(currentScans));
    }

    private boolean recentScan(Scan scan, Instant now) {
        var scanDate = scan.getDate().truncatedTo(ChronoUnit.DAYS);
        return now.compareTo(scanDate) == 0;
    }

    /**
     * Both settings are overwritten together. The hide flags become a string such as
     * "BUTTON,LOGS", or an empty string when neither flag is set.
     */
    public void setInsightSettings(InsightTransferModel model, SettingStore settingStore) {
        remoteTunnelDiscoveryDisabledSetting.setValue(settingStore, model.isDiscoveryDisabled());
        insightUIHiddenOptionsSetting.setValue(settingStore, parseHiddenUIElements(model));
    }

    public InsightTransferModel getInsightSettings(SettingStore settingStore) {
        List<HiddenUIElements> hiddenUIElements = getHiddenUIElements(settingStore);
        // The licence value is not persisted; it comes from LicensedCheck at read time.
        return new InsightTransferModel(remoteTunnelDiscoveryDisabledSetting.getValue(settingStore), isLicenced(),
                hiddenUIElements.contains(HiddenUIElements.BUTTON), hiddenUIElements.contains(HiddenUIElements.LOGS));
    }

    @Override
    public int getId() {
        return FeatureType.INSIGHT.getId();
    }

    @Override
    public String getInternalName() {
        return FeatureType.INSIGHT.getName();
    }

    /**
     * Always reports support, whatever the licence state.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Enabled is the inverse of the discovery-disabled setting.
     */
    public boolean isEnabled(SettingStore store) {
        return !remoteTunnelDiscoveryDisabledSetting.getValue(store);
    }

    private boolean isLicenced() {
        return licensedCheck.check();
    }

    private String parseHiddenUIElements(InsightTransferModel model) {
        List<String> elements = new ArrayList<>();
        if (model.isHideScanButton()) {
            elements.add(HiddenUIElements.BUTTON.name());
        }
        if (model.isHideScanLogs()) {
            elements.add(HiddenUIElements.LOGS.name());
        }
        return String.join(",", elements);
    }

    private List<HiddenUIElements> getHiddenUIElements(SettingStore settingStore) {
        String hiddenValues = insightUIHiddenOptionsSetting.getValue(settingStore);
        // Empty pieces are dropped, so an empty setting yields an empty list, and "BUTTON,LOGS"
        // yields [BUTTON, LOGS]. Any other name, including one with surrounding spaces, makes
        // valueOf throw IllegalArgumentException.
        return Arrays.stream(hiddenValues.split(",")).filter(value -> !value.isEmpty()).map(HiddenUIElements::valueOf).toList();
    }
}
