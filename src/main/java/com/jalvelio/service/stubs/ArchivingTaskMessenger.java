/*
 * Fans the lifecycle events of one archiving task out to a list of delegate TaskMessengers and
 * reports the outcome to an AnalysisMessenger. started sends an opening message; completed,
 * cancelled and failed each set a final message and pass the result, duration or reason to the
 * analysis messenger. close checks whether any final message went out through setMessage; if none
 * did, it first reports a failure with an unknown-error reason, then closes the delegates. The
 * lifecycle methods are synchronized on the instance, so the messageSet flag is read and written
 * under the same lock there. AnalysisMessenger.Holder lets the analysis target be attached after
 * this messenger is built.
 */
package com.jalvelio.service.stubs;

import static com.jalvelio.messages.TaskEventId.EVENT_ARCHIVING_CANCELLED;
import static com.jalvelio.messages.TaskEventId.EVENT_ARCHIVING_COMPLETED;
import static com.jalvelio.messages.TaskEventId.EVENT_ARCHIVING_ERRORS;
import static com.jalvelio.messages.TaskEventId.EVENT_ARCHIVING_FAILED;
import static com.jalvelio.messages.TaskEventId.EVENT_ARCHIVING_WARNINGS;
import static com.jalvelio.messages.TaskEventId.EVENT_ARCHIVING_WARNINGS_AND_ERRORS;
import static com.jalvelio.messages.TaskLevelId.ERROR;
import static com.jalvelio.messages.TaskLevelId.INFO;
import static com.jalvelio.messages.TaskLevelId.WARNING;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.Runnables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.dto.tasks.ArchivingSuccess;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class ArchivingTaskMessenger implements TaskMessenger {

  private final StringResource strRes;
  private final AnalysisMessenger analysisMessenger;
  private final List<TaskMessenger> messengers;
  /**
   * Set to true by every setMessage call, including ones from outside this class; start messages
   * go through send instead, so they alone never set it, and close treats false as a run that
   * ended without an outcome.
   */
  private boolean messageSet;

  ArchivingTaskMessenger(StringResource strRes, AnalysisMessenger analysisMessenger, List<TaskMessenger> messengers) {
    this.strRes = strRes;
    this.analysisMessenger = analysisMessenger;
    this.messengers = messengers;
  }

  /**
   * Only MANUAL and SCHEDULE produce a message; it goes through send, so a started task still
   * counts as unfinished for close.
   */
  public synchronized void started(TaskInvocationType invocationType) {
    switch (invocationType) {
      case MANUAL:
        send(INFO, TaskEventId.EVENT_ARCHIVING_STARTED_MANUAL, "runner.archiving.started.manual");
        break;
      case SCHEDULE:
        send(INFO, TaskEventId.EVENT_ARCHIVING_STARTED_SCHEDULED, "runner.archiving.started.scheduled");
        break;
      default:
        // other invocation types send no start message
        break;
    }
  }

  @Override
  public void setAccountInfo(String group, String name) {
    // Forwarded to each delegate without taking the lock.
    messengers.forEach(m -> m.setAccountInfo(group, name));
  }

  private synchronized void completed() {
    setMessage(INFO, EVENT_ARCHIVING_COMPLETED, "runner.archiving.completed");
  }

  private synchronized void warnings() {
    setMessage(WARNING, EVENT_ARCHIVING_WARNINGS, "runner.archiving.warnings");
  }

  private synchronized void errors() {
    setMessage(WARNING, EVENT_ARCHIVING_ERRORS, "runner.archiving.errors");
  }

  private synchronized void warningsAndErrors() {
    setMessage(WARNING, EVENT_ARCHIVING_WARNINGS_AND_ERRORS, "runner.archiving.warnings.and.errors");
  }

  @Override
  public synchronized void completed(TaskCompletion completion) {
    // The level and event come from the two flags: warnings only gives WARNING with
    // EVENT_ARCHIVING_WARNINGS, errors only gives WARNING with EVENT_ARCHIVING_ERRORS, both give
    // EVENT_ARCHIVING_WARNINGS_AND_ERRORS, and neither gives INFO with EVENT_ARCHIVING_COMPLETED;
    // errors never raise the level to ERROR.
    if (completion.hasWarnings()) {
      if (completion.hasErrors()) {
        warningsAndErrors();
      } else {
        warnings();
      }
    } else if (completion.hasErrors()) {
      errors();
    } else {
      completed();
    }
    // The result is cast, so a completion passed here must carry an ArchivingSuccess or the cast
    // throws.
    analysisMessenger.success((ArchivingSuccess)completion.getResult(), completion.getIssues());
  }

  @Override
  public synchronized void cancelled(TaskCancellation cancellation) {
    // The cancellation source's value is passed as the message argument for the resource key.
    setMessage(ERROR, EVENT_ARCHIVING_CANCELLED, "runner.archiving.cancelled", cancellation.getSource().toValue());
    analysisMessenger.cancelled(cancellation.getDurationInMillis(), cancellation.getSource());
  }

  @Override
  public synchronized void failed(TaskFailure failure) {
    setMessage(ERROR, EVENT_ARCHIVING_FAILED, "runner.archiving.failed");
    // A real failure has a known duration, so it is wrapped with OptionalLong.of, unlike the
    // fallback below.
    analysisMessenger.failed(OptionalLong.of(failure.getDurationInMillis()), failure.getReason());
  }

  /**
   * Fallback used only by close: there is no TaskFailure, so the duration is empty and the reason
   * comes from the string resource.
   */
  private synchronized void failed() {
    setMessage(ERROR, EVENT_ARCHIVING_FAILED, "runner.archiving.failed");
    analysisMessenger.failed(OptionalLong.empty(), strRes.getString("stublet.unknown.error"));
  }

  @Override
  public synchronized void close() {
    if (!messageSet) {
      // Runs before the delegates are closed so they still receive the failure message.
      failed();
    }

    Runnables.runAll(messengers, m -> m::close);
  }

  @Override
  public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... args) {
    // Marks the task as having an outcome before sending, so a later close skips the fallback
    // failure.
    messageSet = true;
    send(level, eventId, key, args);
  }

  private void send(TaskLevelId level, TaskEventId eventId, String key, String... args) {
    messengers.forEach(tm -> tm.setMessage(level, eventId, key, args));
  }

  /**
   * Receives the outcome of an archiving run, as a success with its issues, a cancellation or a
   * failure.
   */
  public interface AnalysisMessenger {

    void success(ArchivingSuccess result, List<Issue> issues);
    void cancelled(long durationInMillis, CancellationSource source);
    void failed(OptionalLong durationInMillis, String reason);

    /**
     * Forwards each call to whichever messenger was last set, and silently drops calls made while
     * none is set.
     */
    class Holder implements AnalysisMessenger {

      /**
       * AtomicReference makes a messenger set on one thread visible to calls made from another.
       */
      private final AtomicReference<AnalysisMessenger> ref = new AtomicReference<>();

      public void set(AnalysisMessenger messenger) {
        this.ref.set(messenger);
      }

      private void invoke(Consumer<AnalysisMessenger> consumer) {
        Optional.ofNullable(ref.get()).ifPresent(consumer);
      }

      @Override
      public void success(ArchivingSuccess result, List<Issue> issues) {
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
