package com.jalvelio.service.web;

import com.jalvelio.service.locations.BackupSetLocation;
import com.jalvelio.service.schedule.ScheduleServiceImpl;
import com.jalvelio.settings.SettingStore;
import com.google.common.eventbus.EventBus;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The backup schedule: one bean that is both the ScheduleService and the report's
 * ScheduleConsolidatorFactory.
 */
@Configuration
public class ScheduleWebConfig {

    /**
     * Declared with the implementation type so that the one instance matches both interfaces it
     * serves.
     */
    @Bean
    ScheduleServiceImpl scheduleService(BackupSetLocation backupSetLocation, SettingStore settingStore, EventBus eventBus) {
        return new ScheduleServiceImpl(backupSetLocation, settingStore, eventBus);
    }
}
