/*
 * Imports the settings and the shared and per-platform storage system configurations. It adds the
 * disk responsiveness timeout derived from the connection timeout setting, plus disabled hard link
 * support and device evaluation under NotWindowsCondition.
 */
package com.jalvelio.service.config;

import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.disk.DiskResponsivenessTimeoutSetting;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.StorageSystemConfig;
import com.jalvelio.disk.linux.LinuxStorageSystemConfig;
import com.jalvelio.disk.osx.OsxStorageSystemConfig;
import com.jalvelio.disk.unix.UnixStorageSystemConfig;
import com.jalvelio.disk.win32.Win32StorageSystemConfig;
import com.jalvelio.scan.DeviceEvaluator;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.jalvelio.shared.settings.SettingsConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({SettingsConfig.class, StorageSystemConfig.class,
    Win32StorageSystemConfig.class, UnixStorageSystemConfig.class, LinuxStorageSystemConfig.class,
    OsxStorageSystemConfig.class})
public class StorageSystemServiceConfig {

  @Bean
  DiskResponsivenessTimeoutSetting diskResponsivenessTimeoutSetting(
      ConnectionTimeoutSetting connectionTimeoutSetting) {
    // The implementation's package-private constructor is reachable here because this
    // configuration shares its package.
    return new DiskResponsivenessTimeoutSettingImpl(connectionTimeoutSetting);
  }

  @Bean
  @Conditional(NotWindowsCondition.class)
  HardLinkSupport disabledHardlinkSupport() {
    // Under NotWindowsCondition the shared disabled constant is the HardLinkSupport bean.
    return HardLinkSupport.disabled;
  }

  @Bean
  @Conditional(NotWindowsCondition.class)
  DeviceEvaluator disabledDeviceEvaluator() {
    // The same applies to DeviceEvaluator: the disabled constant is registered in place of a
    // platform evaluator.
    return DeviceEvaluator.disabled;
  }
}
