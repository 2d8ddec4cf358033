/*
 * Keeps a same-day list of scan records through ScanAnalysisIOService and converts Insight
 * settings between an InsightTransferModel and a SettingStore. getLatestScans reads the stored
 * meta info and keeps only scans dated on the current UTC day. addScanInfo appends to that
 * filtered list and writes it back, so records from earlier days are dropped on every write. The
 * discovery flag is stored as it is, while the hidden-UI flags are stored as one comma-joined
 * string of enum names and parsed back on read. It also identifies itself as the INSIGHT feature
 * and always reports itself as supported.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.service.insight.ScanAnalysisIOService;
import com.jalvelio.service.insight.models.ScanAnalysisMetaInfo;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.InsightUIHiddenOptionsSetting;
import com.jalvelio.shared.settings.RemoteTunnelDiscoveryDisabledSetting;
import com.beust.jcommander.Strings;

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
     * Single-method hook whose result is reported as the licence flag of the model built by
     * getInsightSettings.
     */
    public interface LicensedCheck {
        boolean check();
    }

    /**
     * These exact names are what the hidden-options setting stores, and getHiddenUIElements maps
     * text back with valueOf, so renaming a constant changes which stored values can be read.
     */
    private enum HiddenUIElements {
        BUTTON, LOGS
    }

    @Autowired
    public InsightService(RemoteTunnelDiscoveryDisabledSetting remoteTunnelDiscoveryDisabledSetting,
                          InsightUIHiddenOptionsSetting insightUIHiddenOptionsSetting,
                          LicensedCheck licensedCheck,
                          ScanAnalysisIOService ioService) {
        this.remoteTunnelDiscoveryDisabledSetting = remoteTunnelDiscoveryDisabledSetting;
        this.insightUIHiddenOptionsSetting = insightUIHiddenOptionsSetting;
        this.licensedCheck = licensedCheck;
        this.ioService = ioService;
    }

    public List<ScanAnalysisMetaInfo.Scan> getLatestScans() {
        // Truncating to DAYS cuts an Instant to UTC midnight, so scans at 23:59 and at 00:01 UTC
        // of the next day count as different days.
        Instant now = Instant.now().truncatedTo(ChronoUnit.DAYS);

        // Absent meta info yields an empty result; the list returned is the one built by this
        // stream, which addScanInfo then appends to.
        return ioService.getMetaInfo()
                .map(ScanAnalysisMetaInfo::getScans)
                .orElseGet(Collections::emptyList)
                .stream().filter(s -> recentScan(s, now))
                .collect(Collectors.toList());
    }

    /**
     * The new scan is added without checking its date, but the list it joins is already cut to
     * today, so storing one scan also prunes every older-day record; IOException comes from
     * writing the meta info.
     */
    public void addScanInfo(Instant date, ScanAnalysisTaskRequest request) throws IOException {
        List<ScanAnalysisMetaInfo.Scan> currentScans = getLatestScans();
        currentScans.add(new ScanAnalysisMetaInfo.Scan(date, request));
        ioService.setMetaInfo(new ScanAnalysisMetaInfo(currentScans));
    }

    /**
     * True only when both dates fall on the same UTC day, so scans on any earlier or later day are
     * filtered out.
     */
    private boolean recentScan(ScanAnalysisMetaInfo.Scan scan, Instant now) {
        Instant scanDate = scan.getDate().truncatedTo(ChronoUnit.DAYS);
        return now.compareTo(scanDate) == 0;
    }

    public void setInsightSettings(InsightTransferModel model, SettingStore settingStore) {
        remoteTunnelDiscoveryDisabledSetting.setValue(settingStore, model.isDiscoveryDisabled());
        insightUIHiddenOptionsSetting.setValue(settingStore, parseHiddenUIElements(model));
    }

    public InsightTransferModel getInsightSettings(SettingStore settingStore) {
        List<HiddenUIElements> hiddenUIElements = getHiddenUIElements(settingStore);

        return new InsightTransferModel(
                remoteTunnelDiscoveryDisabledSetting.getValue(settingStore),
                isLicenced(),
                hiddenUIElements.contains(HiddenUIElements.BUTTON),
                hiddenUIElements.contains(HiddenUIElements.LOGS)
        );
    }

    @Override
    public int getId() {
        return FeatureType.INSIGHT.getId();
    }

    @Override
    public String getInternalName() {
        return FeatureType.INSIGHT.getName();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Returns the inverse of the stored discovery-disabled value.
     */
    public boolean isEnabled(SettingStore store) {
        return !this.remoteTunnelDiscoveryDisabledSetting.getValue(store);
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

        // The order is fixed: both flags give "BUTTON,LOGS", only the logs flag gives "LOGS", and
        // neither gives an empty string.
        return String.join(",", elements);
    }

    private List<HiddenUIElements> getHiddenUIElements(SettingStore settingStore) {
        String hiddenValues = insightUIHiddenOptionsSetting.getValue(settingStore);
        // An empty stored value splits into one empty token, which the filter drops, giving an
        // empty list; any token that is not exactly BUTTON or LOGS makes valueOf throw
        // IllegalArgumentException.
        return Arrays.stream(hiddenValues.split(","))
                .filter(value -> !Strings.isStringEmpty(value))
                .map(HiddenUIElements::valueOf)
                .collect(Collectors.toList());
    }
}
