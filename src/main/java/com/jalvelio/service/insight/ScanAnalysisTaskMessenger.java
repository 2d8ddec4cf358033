/*
 * Sends task status messages out to a list of TaskMessengers and hands the final outcome of an
 * analysis run to an AnalysisMessenger. started sends a start message without marking the run as
 * finished. completed, cancelled and failed each set a final message and then report to the
 * AnalysisMessenger. close must come last: if no final message has been set by then, it reports a
 * failure itself and then closes every wrapped messenger. Most methods synchronize on this object,
 * which guards the messageSet flag.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.Runnables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class ScanAnalysisTaskMessenger implements TaskMessenger {

    private final StringResource strRes;
    private final List<TaskMessenger> messengers;
    private final AnalysisMessenger analysisMessenger;
    /**
     * Set by any setMessage call, including calls from outside this class. close uses it to tell
     * whether the run ended without a final message.
     */
    private boolean messageSet;

    ScanAnalysisTaskMessenger(StringResource strRes, List<TaskMessenger> messengers, AnalysisMessenger analysisMessenger) {
        this.strRes = strRes;
        this.messengers = messengers;
        this.analysisMessenger = analysisMessenger;
    }

    /**
     * Uses send rather than setMessage so that a start message does not count as a final one.
     * Values other than MANUAL and SCHEDULE send nothing.
     */
    public synchronized void started(TaskInvocationType invocationType) {
        switch (invocationType) {
            case MANUAL:
                send(TaskLevelId.INFO, TaskEventId.EVENT_ANALYSIS_STARTED_MANUAL, "runner.analysis.started.manual");
                break;
            case SCHEDULE:
                send(TaskLevelId.INFO, TaskEventId.EVENT_ANALYSIS_STARTED_AUT0, "runner.analysis.started.auto");
                break;
        }
    }

    @Override
    public void setAccountInfo(String group, String name) {
        messengers.forEach(m -> m.setAccountInfo(group, name));
    }

    private synchronized void completed() {
        setMessage(TaskLevelId.INFO, TaskEventId.EVENT_ANALYSIS_COMPLETED, "runner.analysis.completed");
    }

    private synchronized void warnings() {
        setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ANALYSIS_WARNINGS, "runner.analysis.warnings");
    }

    private synchronized void errors() {
        setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ANALYSIS_ERRORS, "runner.analysis.errors");
    }

    private synchronized void warningsAndErrors() {
        setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ANALYSIS_WARNINGS_AND_ERRORS, "runner.analysis.warnings.and.errors");
    }

    /**
     * Picks one message from the warning and error flags, so warnings together with errors give
     * the combined message. It then reports the result, which must be a ScanAnalysisSuccess or the
     * cast fails.
     */
    @Override
    public synchronized void completed(TaskCompletion completion) {
        if (completion.hasWarnings()) {
            if (completion.hasErrors()) warningsAndErrors();
            else warnings();
        } else if (completion.hasErrors()) errors();
        else completed();
        analysisMessenger.success((ScanAnalysisSuccess)completion.getResult(), completion.getIssues());
    }

    @Override
    public synchronized void cancelled(TaskCancellation cancellation) {
        // The value of the cancellation source is passed as the message argument.
        setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_ANALYSIS_CANCELLED, "runner.analysis.cancelled",
                cancellation.getSource().toValue());
        analysisMessenger.cancelled(cancellation.getDurationInMillis(), cancellation.getSource());
    }

    @Override
    public synchronized void failed(TaskFailure failure) {
        setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_ANALYSIS_FAILED, "runner.analysis.failed");
        analysisMessenger.failed(OptionalLong.of(failure.getDurationInMillis()), failure.getReason());
    }

    /**
     * Used only by close. The empty duration leaves it to the AnalysisMessenger to derive one, and
     * the reason is the localized failure text.
     */
    private synchronized void failed() {
        setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_ANALYSIS_FAILED, "runner.analysis.failed");
        analysisMessenger.failed(OptionalLong.empty(), strRes.getString("runner.analysis.failed"));
    }

    @Override
    public synchronized void close() {
        if (!messageSet) failed();
        Runnables.runAll(messengers, m -> m::close);
    }

    @Override
    public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... args) {
        messageSet = true;
        send(level, eventId, key, args);
    }

    private void send(TaskLevelId level, TaskEventId eventId, String key, String... args) {
        messengers.forEach(tm -> tm.setMessage(level, eventId, key, args));
    }

    public interface AnalysisMessenger {
        void success(ScanAnalysisSuccess result, List<Issue> issues);

        void cancelled(long durationInMillis, CancellationSource source);

        void failed(OptionalLong durationInMillis, String reason);

        /**
         * Lets the task messenger be created before its AnalysisMessenger exists. Calls made while
         * none is set are dropped, and set can swap the target at any time through the
         * AtomicReference.
         */
        class Holder implements AnalysisMessenger {
            private final AtomicReference<AnalysisMessenger> ref = new AtomicReference<>();

            public void set(AnalysisMessenger messenger) {
                ref.set(messenger);
            }

            private void invoke(Consumer<AnalysisMessenger> consumer) {
                Optional.ofNullable(ref.get()).ifPresent(consumer);
            }

            @Override
            public void success(ScanAnalysisSuccess result, List<Issue> issues) {
                invoke(messenger -> messenger.success(result, issues));
            }

            @Override
            public void cancelled(long durationInMillis, CancellationSource source) {
                invoke(messenger -> messenger.cancelled(durationInMillis, source));
            }

            @Override
            public void failed(OptionalLong durationInMillis, String reason) {
                invoke(messenger -> messenger.failed(durationInMillis, reason));
            }
        }
    }

}
