/*
 * Starts backup tasks and keeps a way to reach a running backup's session. queue builds a per-run
 * Context from the context factory and wraps it so a local-copy rollup follows the backup. It then
 * sets up the task builder with the context's cancellation token and issue collector, the
 * invocation type, the backup log and the e-mail report, and queues it under TASK_NAME in the
 * TaskRegistry. contexts maps each queued task id to its Context for getSession, and every queue
 * call drops the entries of tasks the registry already holds a result for. One shared
 * time-resolution control spaces the start times of all backups this service queues.
 */
package com.jalvelio.service.backup;

import com.jalvelio.cloud.BackupSession;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;
import com.jalvelio.service.email.EmailReportMessengerFactory;
import com.jalvelio.service.local.copy.LocalCopyRollupService;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.SleepingTaskTimeResolutionControl;
import com.jalvelio.service.tasks.TaskFileLogConfigurationFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.TaskTimeResolutionControl;
import com.jalvelio.settings.SettingStore;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Queues backups as "BackupTask" tasks and keeps each one's context by task id, so the running
 * backup's session (its throttle) can be reached while it runs.
 */
@Service
public class BackupTaskService {

    static final String TASK_NAME = "BackupTask";

    private final TaskRegistry taskRegistry;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final TaskFileLogConfigurationFactory logConfigurationFactory;
    private final BackupTaskletContextFactory contextFactory;
    private final SettingStore settingStore;
    private final EmailReportMessengerFactory emailReports;
    private final LocalCopyRollupService localCopyRollupService;
    /**
     * Task id to Context; a concurrent map because queue and getSession can be called from
     * different threads.
     */
    private final Map<String, BackupTaskletContextFactory.Context> contexts = new ConcurrentHashMap<>();
    /**
     * A backup's date is its start in whole seconds: backups start at least a second apart, so no
     * two share a date.
     */
    private final TaskTimeResolutionControl startResolution;

    @Autowired
    public BackupTaskService(TaskRegistry taskRegistry, SimpleTaskBuilderFactory taskBuilderFactory,
            TaskFileLogConfigurationFactory logConfigurationFactory, BackupTaskletContextFactory contextFactory,
            SettingStore settingStore, TimeService timeService, EmailReportMessengerFactory emailReports,
            LocalCopyRollupService localCopyRollupService) {
        // The 1000 given here is the one-second spacing that the field comment describes, enforced
        // through the time service and thread control.
        TaskTimeResolutionControl control = new SleepingTaskTimeResolutionControl(timeService, ThreadControl.INSTANCE,
                1000);
        // The synchronized block makes tasks starting on different threads take their turn, so the
        // spacing holds across every backup of this service.
        this.startResolution = () -> {
            synchronized (control) {
                control.ensureTaskResolutionIsMet();
            }
        };
        this.taskRegistry = taskRegistry;
        this.taskBuilderFactory = taskBuilderFactory;
        this.logConfigurationFactory = logConfigurationFactory;
        this.contextFactory = contextFactory;
        this.settingStore = settingStore;
        this.emailReports = emailReports;
        this.localCopyRollupService = localCopyRollupService;
    }

    /**
     * @return the task id, "BackupTask-" and a unique part
     */
    public String queue(BackupInvocationType invocationType) {
        // The context reads its settings from this store when the task runs.
        BackupTaskletContextFactory.Context context = contextFactory.create(invocationType, settingStore);
        SimpleTaskBuilderFactory.Builder builder = taskBuilderFactory.builder(localCopyRollupService.followedByRollup(context))
                .withCancellationToken(context.getCancellationToken())
                .withIssueCollector(context.getIssueCollector())
                .withTaskInvocationType(invocationType == BackupInvocationType.SCHEDULE
                        ? TaskInvocationType.SCHEDULE : TaskInvocationType.MANUAL)
                .withTaskLogConfiguration(logConfigurationFactory.create(LogType.BACKUP))
                .withTaskTimeResolutionControlFactory(() -> startResolution);
        // Set after the other settings because the messenger factory is given the builder's issue
        // collector, so the e-mail report counts the same issues as the task.
        builder.withMessengerFactory(emailReports.create(NotificationType.BACKUP, LogType.BACKUP, builder.getIssueCollector()));
        String id = taskRegistry.queue(TASK_NAME, builder);
        // Prunes contexts of tasks that already have a result before adding the new one, so the
        // map holds only queued and running backups.
        contexts.keySet().removeIf(old -> taskRegistry.getResult(old).isPresent());
        contexts.put(id, context);
        return id;
    }

    /**
     * The session of a running backup task; empty when the task is unknown, finished or not yet
     * connected.
     */
    public Optional<BackupSession> getSession(String taskId) {
        // An unknown or pruned id gives empty through ofNullable; a known one gives its session
        // only while the tasklet has one set.
        return Optional.ofNullable(contexts.get(taskId)).flatMap(BackupTaskletContextFactory.Context::getSession);
    }
}
