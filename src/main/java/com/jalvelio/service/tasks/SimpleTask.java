/*
 * Runs one tasklet as a task. It first waits on the time-resolution control, stamps a start time,
 * names the thread, opens a messenger and attaches task logging, then creates and executes the
 * tasklet. On success it returns a result with start, duration and issue count. A
 * cancellation-type exception returns exit code 21 and any other exception returns 22. Every
 * outcome is reported to both the messenger and the telemetry messenger. getTaskStatus reads the
 * tasklet, start time and saved elapsed time that execute sets, and reports QUEUED until the
 * tasklet exists.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueTracker;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessenger;

import java.io.InterruptedIOException;
import java.time.Instant;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleTask implements Task {

    public interface StatusText {
        /**
         * Default used when no status source is given; getTaskStatus then reports an empty status
         * string.
         */
        StatusText EMPTY = () -> "";
        String getStatus();
    }
    
    public interface MessengerFactory {
        /**
         * Builds the messenger for a single run from its start time; execute closes it when the
         * run ends.
         */
        TaskMessenger create(Instant startTime);
    }

    /**
     * Logs under the Task interface's name, not SimpleTask's.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Task.class);
    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final IssueTracker issueTracker;
    private final StatusText statusText;
    private final TaskLogConfiguration taskLogConfiguration;
    private final TaskInfoLogger taskInfoLogger;
    private final MessengerFactory messengerFactory;
    private final TaskInvocationType invocationType;
    private final Tasklet.Factory taskletFactory;
    private final TaskTimeResolutionControl taskTimeResolutionControl;
    private final SimpleTaskAnalysisTelemetryMessenger telemetryMessenger;
    /**
     * Set by execute; null until then, so getTaskStatus checks tasklet before using it.
     */
    private Instant startTime;
    private Tasklet tasklet;
    /**
     * Empty until saveElapsedTime runs at the end of execute. While empty, getTaskStatus computes
     * elapsed time from the current clock.
     */
    private OptionalLong elapsedTimeInMillis = OptionalLong.empty();;

    public SimpleTask(StringResource strRes,
                      CancellationToken cancellationToken,
                      IssueTracker issueTracker,
                      StatusText statusText,
                      TaskLogConfiguration taskLogConfiguration,
                      TaskInfoLogger taskInfoLogger,
                      MessengerFactory messengerFactory,
                      TaskInvocationType invocationType,
                      Tasklet.Factory taskletFactory,
                      TaskTimeResolutionControl taskTimeResolutionControl,
                      SimpleTaskAnalysisTelemetryMessenger telemetryMessenger) {
        this.strRes = strRes;
        this.cancellationToken = cancellationToken;
        this.issueTracker = issueTracker;
        this.statusText = statusText;
        this.taskLogConfiguration = taskLogConfiguration;
        this.taskInfoLogger = taskInfoLogger;
        this.messengerFactory = messengerFactory;
        this.invocationType = invocationType;
        this.taskletFactory = taskletFactory;
        this.taskTimeResolutionControl = taskTimeResolutionControl;
        this.telemetryMessenger = telemetryMessenger;
    }

    @Override
    public void cancelTask(CancellationSource source) {
        cancellationToken.cancel(source);
    }

    @Override
    public TaskResult execute() {
        // Waits before startTime is stamped, so the start time reflects any delay the resolution
        // control imposed.
        taskTimeResolutionControl.ensureTaskResolutionIsMet();
        
        startTime = Instant.now();
        long taskDateInMillis = startTime.toEpochMilli();

        // The thread scope and messenger are outer resources, so the messenger is still open when
        // the catch block reports a cancellation or failure.
        try (var threadScope = new NamedThreadScope(taskletFactory.getTaskName() + " " + taskDateInMillis);
             var messenger = messengerFactory.create(startTime)) { 
            
            
            // The inner resource, so log configuration closes before the messenger and thread
            // scope, including when an exception is caught.
            try (var logConfiguration = taskLogConfiguration) {
                try {
                    logConfiguration.attach(taskDateInMillis);
                    LOGGER.info(invocationType.getStartedMessage(strRes, taskletFactory.getTaskName(), taskDateInMillis));
                    taskInfoLogger.logHeaderInfo(LOGGER);
                    
                    // Failing to attach logging is not fatal: an issue is recorded and the tasklet
                    // still runs.
                    if (!logConfiguration.isAttached()) {
                        issueTracker.handle(Issue.error("logging.0.error", taskletFactory.getTaskName()));
                    }

                    // Assigning tasklet before it executes is what switches getTaskStatus from
                    // QUEUED to ACTIVE.
                    tasklet = taskletFactory.create(startTime);
                    final Tasklet.Result taskletResult = tasklet.execute();
                    
                    TaskResult taskResult = new TaskResult();
                    TaskSuccessResult success = taskletResult.getSuccessResult();
                    success.setStarted(startTime.toEpochMilli());
                    // Freezes the elapsed time, so status calls after completion report the final
                    // duration instead of a growing one.
                    success.setDuration(saveElapsedTime());
                    success.setIssueCount(issueTracker.count());
                    taskResult.setSuccess(success);
                    
                    final var taskCompletion = new TaskCompletion(
                            taskletResult.isWarningsEncountered(),
                            taskletResult.isErrorsEncountered(), 
                            taskletResult.getSuccessResult(), 
                            taskletResult.getIssues());
                    
                    messenger.completed(taskCompletion);
                    telemetryMessenger.completed(taskCompletion);

                    return taskResult;
                } catch (Exception e) {
                    // check if this is a cancellation
                    if ((e instanceof CancelledException) || (e instanceof InterruptedException) || (e instanceof InterruptedIOException)) {
                        String source = cancellationToken.getSource().toValue();
                        String msg = strRes.format("task.0.cancelled.by.1", taskletFactory.getTaskName(), source);
                        LOGGER.error(msg, e);
                        final var cancellation = new TaskCancellation(saveElapsedTime(), cancellationToken.getSource());
                        messenger.cancelled(cancellation);
                        telemetryMessenger.cancelled(cancellation);
                        
                        // Exit code 21 marks cancellation and 22 below marks any other failure.
                        // The message is the exception's own message, which may be null.
                        return getErrorResult(21, e.getMessage());
       
                    } else {
                        String msg = strRes.format("task.0.failed.to.complete.1", taskletFactory.getTaskName(), e.getMessage());
                        LOGGER.error(msg, e);
                        final var taskFailure = new TaskFailure(saveElapsedTime(), msg);
                        messenger.failed(taskFailure);
                        telemetryMessenger.failed(taskFailure);
                        
                        return getErrorResult(22, e.getMessage());

                    }
                } 
            }
        }
    }

    /**
     * Elapsed time runs from startTime to the current clock. For example, start 1000 ms and now
     * 4500 ms gives 3500. The value is stored so status stops counting live.
     */
    private long saveElapsedTime() {
        final var elapsedTime = System.currentTimeMillis() - startTime.toEpochMilli();
        elapsedTimeInMillis = OptionalLong.of(elapsedTime);
        return elapsedTime;
    }
    
    @Override
    public TaskStatus getTaskStatus() {
        if (tasklet == null) {
            final var result = new TaskStatus();
            result.setType(TaskStatusType.QUEUED);
            return result;
        }

        final var result = new TaskStatus();
        result.setType(TaskStatusType.ACTIVE);
        TaskStatusValue childTaskStatus = tasklet.getStatus();
        childTaskStatus.setStarted(startTime.toEpochMilli());
        // Uses the frozen value once execute has saved it; otherwise computes elapsed time live.
        childTaskStatus.setElapsed(elapsedTimeInMillis.orElseGet(() -> System.currentTimeMillis() - startTime.toEpochMilli()));
        childTaskStatus.setIssueCount(issueTracker.count());
        childTaskStatus.setStatusString(statusText.getStatus());
        result.setValue(childTaskStatus);
        return result;
    }

    /**
     * Builds a result carrying only an error part; the success part is left unset.
     */
    private TaskResult getErrorResult(int exitCode, String message) {
        TaskErrorResult error = new TaskErrorResult();
        error.setExitCode(exitCode);
        error.setMessage(message);

        TaskResult result = new TaskResult();
        result.setError(error);
        return result;
    }
}
