/*
 * Registers the LogFileService that LogController uses, built from the logs location and the
 * setting store.
 */
package com.jalvelio.service.web;

import com.jalvelio.service.locations.LogsLocationIO;
import com.jalvelio.service.log.LogFileService;
import com.jalvelio.settings.SettingStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LogWebConfig {

    @Bean
    LogFileService logFileService(LogsLocationIO logsLocation, SettingStore settingStore) {
        return new LogFileService(logsLocation, settingStore);
    }
}
