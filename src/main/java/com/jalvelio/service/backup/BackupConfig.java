/*
 * Registers the components of this package and supplies BackupEntryScanSettings as a lambda over
 * LogMissingProfiledInclusionsSetting.
 */
package com.jalvelio.service.backup;

import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.shared.settings.LogMissingProfiledInclusionsSetting;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupConfig {

    @Bean
    BackupEntryScanSettings backupEntryScanSettings(AccountSettingsManager accountSettingsManager,
                                                    LogMissingProfiledInclusionsSetting setting) {

        // The setting store is fetched on every call rather than once, so the value follows the
        // account's current settings.
        return () -> setting.getValue(accountSettingsManager.getSettingStore());

    }

}
