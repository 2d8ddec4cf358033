/*
 * Describes the remote tunnel feature: its id and name come from the shared feature type constant,
 * licensing is delegated to the licence service with this object as the key, and the enabled state
 * is read from a setting store passed in by the caller.
 */
package com.jalvelio.service.remote;

import com.jalvelio.common.feature.FeatureLicenceService;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.RemoteTunnelEnabledSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteTunnelFeature implements IdentifiableFeature {

  private final FeatureLicenceService featureLicenceService;

  private final RemoteTunnelEnabledSetting remoteTunnelEnabledSetting;

  @Autowired
  public RemoteTunnelFeature(
      FeatureLicenceService featureLicenceService,
      RemoteTunnelEnabledSetting remoteTunnelEnabledSetting) {
    this.featureLicenceService = featureLicenceService;
    this.remoteTunnelEnabledSetting = remoteTunnelEnabledSetting;
  }

  @Override
  public int getId() {
    return FeatureType.REMOTE_TUNNEL.getId();
  }

  @Override
  public String getInternalName() {
    return FeatureType.REMOTE_TUNNEL.getName();
  }

  @Override
  public boolean isSupported() {
    // Returns true with no check, so support never varies; licensing and the enabled setting are
    // checked separately below.
    return true;
  }

  public boolean isLicensed() {
    return featureLicenceService.isLicensed(this);
  }

  /**
   * Reads from whichever store is passed, so the result depends on the caller's store rather than
   * on any state kept here.
   */
  public boolean isEnabled(SettingStore settingStore) {
    return remoteTunnelEnabledSetting.getValue(settingStore);
  }
}
