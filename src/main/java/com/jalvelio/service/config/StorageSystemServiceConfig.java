/*
 * Imports the settings configuration and the per-platform storage system configuration classes,
 * and defines the disk responsiveness timeout bean. It also registers disabled hard-link support
 * and a disabled device evaluator, but only when NotWindowsCondition matches. The timeout bean
 * depends on the ConnectionTimeoutSetting bean, which must come from the imported configuration or
 * elsewhere in the context.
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
import com.talrotro.disk.aix.AixStorageSystemConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        SettingsConfig.class,
        StorageSystemConfig.class,
        Win32StorageSystemConfig.class,
        UnixStorageSystemConfig.class,
        LinuxStorageSystemConfig.class,
        AixStorageSystemConfig.class,
        OsxStorageSystemConfig.class
})
public class StorageSystemServiceConfig {

    @Bean
    DiskResponsivenessTimeoutSetting diskResponsivenessTimeoutSetting(ConnectionTimeoutSetting connectionTimeoutSetting) {
        return new DiskResponsivenessTimeoutSettingImpl(connectionTimeoutSetting);
    }

    @Bean
    @Conditional(NotWindowsCondition.class)
    HardLinkSupport disabledHardlinkSupport() {
        // Returns the shared disabled constant itself, not a new instance.
        return HardLinkSupport.disabled;
    }

    @Bean
    @Conditional(NotWindowsCondition.class)
    DeviceEvaluator disabledDeviceEvaluator() {
        return DeviceEvaluator.disabled;
    }
}
