/*
 * Polls the schedule on a fixed delay and queues a SCHEDULE backup when a schedule exists, is
 * enabled and has a trigger in the window from the previous poll to now. The first window starts
 * when the bean is constructed.
 */
package com.jalvelio.service.backup;

import com.jalvelio.service.schedule.ScheduleService;
import com.jalvelio.service.schedule.model.ScheduleModel;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Starts a SCHEDULE backup when the schedule has a trigger between the previous check and now.
 * Checked every 30 seconds; a trigger missed while the service was down is not made up.
 */
@Component
public class ScheduledBackupTrigger {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledBackupTrigger.class);

    private final ObjectProvider<ScheduleService> scheduleService;
    private final BackupTaskService backupTaskService;
    private LocalDateTime lastCheck = LocalDateTime.now();

    @Autowired
    public ScheduledBackupTrigger(ObjectProvider<ScheduleService> scheduleService, BackupTaskService backupTaskService) {
        this.scheduleService = scheduleService;
        this.backupTaskService = backupTaskService;
    }

    /**
     * The fixed delay is counted from the end of the previous run, so a slow run widens the next
     * window beyond 30 seconds; synchronized keeps two runs from reading and moving lastCheck at
     * once.
     */
    @Scheduled(fixedDelay = 30_000)
    public synchronized void check() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime since = lastCheck;
        // The window moves before the service lookup, so a poll that finds no ScheduleService
        // still uses up its interval and triggers in it are not queued later.
        lastCheck = now;
        ScheduleService service = scheduleService.getIfAvailable();
        if (service == null) {
            return;
        }
        ScheduleModel schedule = service.getScheduleModel();
        if (schedule != null && schedule.isEnabled() && schedule.hasTriggersBetween(since, now)) {
            LOGGER.info("Scheduled backup due between {} and {}: {}", since, now,
                    backupTaskService.queue(BackupInvocationType.SCHEDULE));
        }
    }
}
