/*
 * Looks up the account's storage server, fetches the updates it offers and keeps those whose
 * version sorts after the running one. For that it uses VERSION_ORDER, which compares runs of
 * digits numerically. The same check feeds two callers: queueCheck wraps it in a task through
 * queue(), and periodicCheck calls it directly and only logs. queue() adapts any Work into a
 * Tasklet with a fixed status value, then hands it to the task registry with the caller's
 * cancellation token and an UPDATE log configuration.
 */
package com.jalvelio.service.update;

import com.jalvelio.cloud.UpdateList;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.dto.tasks.UpdateCheckProgress;
import com.jalvelio.dto.tasks.UpdateCheckSuccess;
import com.jalvelio.dto.update.Updates;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskFileLogConfigurationFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.settings.UpdatePeriodicCheckEnabledSetting;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Checks the updates the storage platform offers the account against the running version: as the
 * "CheckUpdateTask" task the UI follows (its log is an "Update" log), and once a day while the
 * periodic check setting is on, logging what it finds.
 */
@Service
public class UpdateCheckService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCheckService.class);
    /**
     * Prefix of the ids that queueCheck returns.
     */
    static final String TASK_NAME = "CheckUpdateTask";

    /**
     * Versions compare by their runs of digits, in order; a missing run counts as 0, so
     * "1.0-SNAPSHOT.0" equals "1.0" and is older than "1.0.1".
     */
    static final Comparator<String> VERSION_ORDER = (a, b) -> {
        // numbers turns each version into its digit runs, e.g. "2.10-rc1" into [2, 10, 1].
        long[] x = numbers(a);
        long[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Numeric comparison, not text: "2.10" against "2.9" compares 10 with 9, so 2.10 is
            // newer. Comparing [1, 0] with [1, 0, 1] reaches i = 2, where 0 < 1, so it is older.
            int diff = Long.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    };

    private final TaskRegistry taskRegistry;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final TaskFileLogConfigurationFactory logConfigurationFactory;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final AccountSettingsManager accountSettingsManager;
    private final UpdatePeriodicCheckEnabledSetting periodicCheckEnabledSetting;
    private final ApplicationInfo applicationInfo;

    @Autowired
    public UpdateCheckService(TaskRegistry taskRegistry, SimpleTaskBuilderFactory taskBuilderFactory,
            TaskFileLogConfigurationFactory logConfigurationFactory,
            BackupAccountResolverFactory backupAccountResolverFactory, AccountSettingsManager accountSettingsManager,
            UpdatePeriodicCheckEnabledSetting periodicCheckEnabledSetting, ApplicationInfo applicationInfo) {
        this.taskRegistry = taskRegistry;
        this.taskBuilderFactory = taskBuilderFactory;
        this.logConfigurationFactory = logConfigurationFactory;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.accountSettingsManager = accountSettingsManager;
        this.periodicCheckEnabledSetting = periodicCheckEnabledSetting;
        this.applicationInfo = applicationInfo;
    }

    /**
     * @return the task id, "CheckUpdateTask-" and a unique part
     */
    public String queueCheck() {
        // The same token goes both to the task builder and into check, so cancelling the task also
        // reaches the account resolution.
        CancellationToken cancellationToken = new CancellationToken();
        // Work runs check and wraps the Updates it returns in an UpdateCheckSuccess.
        return queue(TASK_NAME, "Update check", cancellationToken, new UpdateCheckProgress(),
                () -> new UpdateCheckSuccess(check(cancellationToken)));
    }

    /**
     * The work of an update task, which gives its success.
     */
    interface Work {
        TaskSuccessResult run() throws Exception;
    }

    /**
     * Queues an update task that runs the work, shows the status and keeps an "Update" log.
     *
     * @return the task id, the task name, a dash and a unique part
     */
    String queue(String taskName, String logName, CancellationToken cancellationToken, TaskStatusValue status,
            Work work) {
        // The tasklet's task name is the log name, e.g. "Update check", while taskName only
        // prefixes the registry id.
        Tasklet.Factory factory = new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return logName;
            }

            @Override
            public Tasklet create(Instant taskTime) {
                // Each created tasklet returns the same status object throughout and turns the
                // work's success into its Result, with an empty list.
                return new Tasklet() {
                    @Override
                    public Result execute() throws Exception {
                        return new Result(false, false, work.run(), Collections.emptyList());
                    }

                    @Override
                    public TaskStatusValue getStatus() {
                        return status;
                    }
                };
            }
        };
        // The registry creates and starts the task at once. The log configuration writes to an
        // UPDATE log file as well as the task's memory log.
        return taskRegistry.queue(taskName, taskBuilderFactory.builder(factory)
                .withCancellationToken(cancellationToken)
                .withTaskLogConfiguration(logConfigurationFactory.create(LogType.UPDATE)));
    }

    /**
     * The first run comes one minute after startup. fixedDelay counts from the end of each run, so
     * later runs start 24 * 60 = 1440 minutes after the previous one finished.
     */
    @Scheduled(initialDelay = 1, fixedDelay = 24 * 60, timeUnit = TimeUnit.MINUTES)
    public void periodicCheck() {
        // The setting and the credentials are read on every run, so turning the setting on or off
        // takes effect at the next scheduled run.
        if (!periodicCheckEnabledSetting.getValue(accountSettingsManager.getSettingStore())
                || accountSettingsManager.getAccountInfo().getAccountCredentials().isEmpty()) {
            return;
        }
        try {
            // With DISABLED the scheduled check cannot be cancelled through a token. Any failure
            // is logged as a warning instead of leaving the scheduled method.
            check(CancellationToken.DISABLED);
        } catch (Exception ex) {
            LOGGER.warn("The periodic update check failed", ex);
        }
    }

    /**
     * The offered versions newer than the running one, oldest first.
     */
    Updates check(CancellationToken cancellationToken) throws Exception {
        // Read once for the log lines and the result; newer() reads it again for its own
        // filtering.
        String current = applicationInfo.getLongClientVersion();
        // distinct() compares strings, so "1.1" and "1.1.0" both stay even though VERSION_ORDER
        // ranks them equal. The oldest-first order from newer() is kept.
        List<String> newer = newer(resolve(cancellationToken)).stream()
                .map(UpdateList.Update::getVersion)
                .distinct()
                .collect(Collectors.toList());
        if (newer.isEmpty()) {
            LOGGER.info("Version {} is up to date", current);
        } else {
            LOGGER.info("Version {} is installed; newer versions offered: {}", current, newer);
        }
        return new Updates(current, newer);
    }

    BackupAccountResolver.Result resolve(CancellationToken cancellationToken) throws Exception {
        return backupAccountResolverFactory.builder()
                .cancellationToken(cancellationToken)
                .build()
                .resolve();
    }

    /**
     * The updates the platform offers the account that are newer than the running version, oldest
     * first.
     */
    List<UpdateList.Update> newer(BackupAccountResolver.Result account) throws Exception {
        // The offered list comes from the account's own storage server, fetched with the account's
        // credentials.
        UpdateList offered = account.getStorageServer().getUpdates(account.getCredentials());
        String current = applicationInfo.getLongClientVersion();
        return offered.getUpdates().stream()
                .filter(update -> update.getVersion() != null)
                .filter(update -> VERSION_ORDER.compare(update.getVersion(), current) > 0)
                .sorted(Comparator.comparing(UpdateList.Update::getVersion, VERSION_ORDER))
                .collect(Collectors.toList());
    }

    private static long[] numbers(String version) {
        // A leading non-digit gives an empty first part, as in "v1.2" splitting into "", "1", "2",
        // and the filter drops it. A digit run too long for a long makes parseLong throw
        // NumberFormatException.
        return Arrays.stream(version.split("\\D+")).filter(part -> !part.isEmpty()).mapToLong(Long::parseLong).toArray();
    }
}
