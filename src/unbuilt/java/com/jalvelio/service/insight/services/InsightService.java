/*
 * Backs the insight feature: it keeps a per-day list of scan records through ScanAnalysisIOService
 * and maps UI settings to and from the setting store. Scan history is filtered to scans dated on
 * the current UTC day, and adding a scan rewrites the stored meta info with that filtered list
 * plus the new entry. Hidden UI options are stored as a comma-separated list of enum names and
 * read back into the transfer model, together with the discovery flag and the license check
 * result.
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
   * Its result is reported as the licensed flag in getInsightSettings.
   */
  public interface LicensedCheck {
    boolean check();
  }

  /**
   * The constant names are the exact tokens stored in the hidden-options setting, so renaming one
   * stops values that were already saved from being read.
   */
  private enum HiddenUIElements {
    BUTTON,
    LOGS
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
    // Both sides are truncated to whole UTC days, so a scan from 23:59 UTC on the previous day is
    // excluded even if it ran only minutes ago. When no meta info is stored, the result is an
    // empty list.
    Instant now = Instant.now().truncatedTo(ChronoUnit.DAYS);
    return ioService.getMetaInfo()
                    .map(ScanAnalysisMetaInfo::getScans)
                    .orElseGet(Collections::emptyList)
                    .stream()
                    .filter(scan -> recentScan(scan, now))
                    .collect(Collectors.toList());
  }

  /**
   * Scans from earlier days are not carried over: the stored list is replaced by today's scans
   * plus the new one, whatever date the new one has.
   */
  public void addScanInfo(Instant date, ScanAnalysisTaskRequest request) throws IOException {
    List<ScanAnalysisMetaInfo.Scan> currentScans = getLatestScans();
    currentScans.add(new ScanAnalysisMetaInfo.Scan(date, request));
    ioService.setMetaInfo(new ScanAnalysisMetaInfo(currentScans));
  }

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

  public boolean isEnabled(SettingStore store) {
    // Returns the negation of the stored discovery-disabled value, so a true setting makes this
    // report disabled.
    return !remoteTunnelDiscoveryDisabledSetting.getValue(store);
  }

  private boolean isLicenced() {
    return licensedCheck.check();
  }

  /**
   * Both flags set give "BUTTON,LOGS", one flag gives just that name, and neither gives an empty
   * string.
   */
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
    // Splitting an empty setting yields one empty token, which the filter drops. A token that is
    // not a constant name makes valueOf throw IllegalArgumentException.
    return Arrays.stream(hiddenValues.split(","))
                 .filter(value -> !value.isEmpty())
                 .map(HiddenUIElements::valueOf)
                 .toList();
  }
}
