/*
 * Queues a cleanup task from a Spring scheduled poll. Each call to check() tests, in order, the
 * enabled setting, the account credentials, the one-day gap since the last queued run and whether
 * every registered task is completed. Only when all of these pass does it create a tasklet context
 * and queue a task built from it in the task registry. The only state kept between polls is
 * lastRun, which is read and written only inside the synchronized check.
 */
package com.jalvelio.cleanup;

import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.shared.settings.BackupPeriodicHistoryCleanupEnabledSetting;
import com.talrotro.telemetry.TelemetrySession;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The periodic backup history clean-up: while its setting is on and the service has an account,
 * queues the "Clean up" task ("CleanupTask-…" in the task list) soon after the start and then once
 * a day. It waits while another task runs, as the clean-up removes backup folders it does not
 * find finished on the platform.
 */
@Component
class ScheduledCleanupTrigger {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledCleanupTrigger.class);
    static final String TASK_NAME = "CleanupTask";
    /**
     * The minimum gap between two queued runs, measured from lastRun: a run queued at time T is
     * followed, at the earliest, by the first poll at or after T plus one day.
     */
    private static final Duration PERIOD = Duration.ofDays(1);

    private final CleanupTaskletService cleanupTaskletService;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final TaskRegistry taskRegistry;
    private final AccountSettingsManager accountSettingsManager;
    private final BackupPeriodicHistoryCleanupEnabledSetting enabledSetting;
    /**
     * Null until the first run is queued, so the first poll that passes the other checks queues at
     * once. The value is held only in memory, so a restart allows another run soon after start.
     */
    private Instant lastRun;

    @Autowired
    ScheduledCleanupTrigger(CleanupTaskletService cleanupTaskletService, SimpleTaskBuilderFactory taskBuilderFactory,
            TaskRegistry taskRegistry, AccountSettingsManager accountSettingsManager,
            BackupPeriodicHistoryCleanupEnabledSetting enabledSetting) {
        this.cleanupTaskletService = cleanupTaskletService;
        this.taskBuilderFactory = taskBuilderFactory;
        this.taskRegistry = taskRegistry;
        this.accountSettingsManager = accountSettingsManager;
        this.enabledSetting = enabledSetting;
    }

    /**
     * Both values are in milliseconds, and fixedDelay is counted from the end of one check to the
     * start of the next.
     */
    @Scheduled(initialDelay = 10_000, fixedDelay = 30_000)
    public synchronized void check() {
        // Each test short-circuits the ones after it. An empty task list passes the last test, but
        // any task whose status type is not COMPLETED blocks the run until a later poll.
        if (!enabledSetting.getValue(accountSettingsManager.getSettingStore())
                || accountSettingsManager.getAccountInfo().getAccountCredentials().isEmpty()
                || (lastRun != null && Instant.now().isBefore(lastRun.plus(PERIOD)))
                || taskRegistry.getStatusList().getTasks().stream()
                        .anyMatch(task -> task.getTaskStatus().getType() != TaskStatusType.COMPLETED)) {
            return;
        }
        // This is set before the context is created and the task queued, so if either step throws,
        // the next attempt still waits a full period.
        lastRun = Instant.now();
        CleanupTaskletContext context = cleanupTaskletService.createContext();
        // The cancellation token comes from the same context the factory was built with, so
        // cancelling the queued task reaches that tasklet.
        String id = taskRegistry.queue(TASK_NAME,
                taskBuilderFactory.builder(cleanupTaskletService.createFactory(context, TelemetrySession.NO_OP))
                        .withCancellationToken(context.getCancellationToken())
                        .withTaskInvocationType(TaskInvocationType.SCHEDULE));
        LOGGER.info("Periodic backup history clean-up: {}", id);
    }
}
