/*
 * Spring configuration for the disk package that supplies decoupled I/O settings and a
 * responsiveness monitor, and scans the package for further components.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.settings.SettingStore;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class StorageSystemConfig {

  @Bean
  public DecoupledIOSettings decoupledIOSettings() {
    return new DecoupledIOSettings() {
      @Override
      public boolean useBuffer() {
        return false;
      }

      @Override
      public boolean isEnabled() {
        return true;
      }

      @Override
      public long getSizeThreshold() {
        // Evaluates to 3,145,728, which is 3 × 1024 × 1024.
        return 3 * 1024 * 1024;
      }
    };
  }

  @Bean
  public ResponsivenessMonitor responsivenessMonitor(
      DiskResponsivenessTimeoutSetting diskResponsivenessTimeoutSetting,
      SettingStore settingStore,
      StringResource stringResource) {
    // The threshold is read from the setting store once, when the bean is built, so later changes
    // to the setting do not reach this monitor; the UTC system clock supplies the timestamps.
    return new ResponsivenessMonitor(Clock.systemUTC(),
        diskResponsivenessTimeoutSetting.getValue(settingStore),
        ResponsivenessMonitor.EmitterFactory.log(stringResource));
  }

}
