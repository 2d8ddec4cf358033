/*
 * Derives the disk responsiveness timeout from the connection timeout setting, as half of its
 * value in milliseconds.
 */
package com.jalvelio.service.config;

import com.jalvelio.disk.DiskResponsivenessTimeoutSetting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;

import java.time.Duration;

class DiskResponsivenessTimeoutSettingImpl implements DiskResponsivenessTimeoutSetting {

  private final ConnectionTimeoutSetting connectionTimeoutSetting;

  DiskResponsivenessTimeoutSettingImpl(
      ConnectionTimeoutSetting connectionTimeoutSetting) {
    this.connectionTimeoutSetting = connectionTimeoutSetting;
  }

  @Override public Duration getValue(SettingStore s) {
    // The setting value is halved with long division before it becomes milliseconds, so 30001
    // gives 15000 ms; odd values round down.
    return Duration.ofMillis(connectionTimeoutSetting.getValue(s) / 2L);
  }
}
