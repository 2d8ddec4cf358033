/*
 * Runs a remote log summary task off the Swing event thread. It queues the task through
 * LogFileService, polls its status every 300 ms, publishes progress and fetches the result once
 * the task completes. doInBackground owns the taskId and cancelSent state, while process and done
 * pass progress and the final outcome to the current Observer on the event thread. Failures become
 * SummaryTaskException subtypes so that done can tell cancellation from failure; events raised
 * before setObserver go to the empty observer.
 */
package com.jalvelio.ui.log;

import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.tasks.SummaryProgress;
import com.jalvelio.dto.tasks.SummarySuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.google.common.base.Preconditions;
import com.talrotro.shared.util.ExceptionUtils;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

/**
 * Queues the log summary task, polls for its completion by checking its status.
 * 
 */
class SummaryWorker extends SwingWorker<SummarySuccess, SummaryProgress> {

   private static final Logger LOGGER = LoggerFactory.getLogger(SummaryWorker.class);

   /**
    * Null-object observer used until setObserver supplies one, so callbacks never need a null
    * check.
    */
   private static final Observer EMPTY = new Observer() {
      @Override
      public void onProgress(SummaryProgress progress) {}

      @Override
      public void onSuccess(SummarySuccess success) {}

      @Override
      public void onCancelled() {}

      @Override
      public void onFailed(SummaryTaskException exception) {}
   };

   private final Log log;
   private final LogFileService service;

   private Observer observer;
   private String taskId;
   /**
    * Ensures the remote cancel request is sent at most once; it stays false if sending fails, so
    * the next loop pass retries.
    */
   private boolean cancelSent;

   SummaryWorker(Log log, LogFileService service) {
      this.log = log;
      this.service = service;
      this.observer = EMPTY;
   }

   void setObserver(Observer observer) {
      this.observer = Optional.ofNullable(observer).orElse(EMPTY);
   }

   // implemented by swing worker

   @Override
   protected SummarySuccess doInBackground() throws
         SummaryTaskException {
      LOGGER.info("Starting summary task for '{}'", log.getId());

      // Each pass first handles cancellation, then queues the task if no id is held yet, waits 300
      // ms and checks the status; the loop ends only by returning the result or throwing.
      while (true) {
         if (isCancelled()) cancelTask();
         // Also covers a queue call that returned null: the status lookup then yields empty, and
         // the next pass queues again.
         if (taskId == null) startTask();

         try {
            Thread.sleep(300L);
         } catch (InterruptedException ex) {
            // Interrupting the worker thread, as SwingWorker.cancel(true) does, ends the loop as a
            // cancellation rather than a failure.
            throw new SummaryTaskCancelledException();
         }

         Optional<TaskStatus> statusOptional = getOptionalTaskStatus();
         if (!statusOptional.isPresent()) continue;
         TaskStatus status = statusOptional.get();
         switch (status.getType()) {
            case ACTIVE:
               onTaskProgress(status);
               break;

            case COMPLETED:
               return onTaskCompleted();

            default:
               // the task is off to a slow start, be patient
               break;
         }
      }
   }

   @Override
   protected void process(List<SummaryProgress> chunks) {
      // Runs on the event thread; publish may merge several progress values into one list, so each
      // is forwarded in order.
      for (SummaryProgress chunk : chunks) observer.onProgress(chunk);
   }

   @Override
   protected void done() {
      // Runs on the event thread after doInBackground ends, so get does not block here and
      // rethrows the background outcome.
      try {
         observer.onSuccess(get());
      } catch (InterruptedException | CancellationException e) {
         observer.onCancelled();
      } catch (ExecutionException e) {
         // A cancellation raised inside the loop reaches here wrapped and is reported as
         // cancelled, not failed. This covers an interrupt, a cancel before queueing and a
         // completed task with exit code 21.
         if (ExceptionUtils.isCausedBy(e, SummaryTaskCancelledException.class)) {
            observer.onCancelled();
         } else {
            Optional<SummaryTaskException> cause = ExceptionUtils.getCausalException(e, SummaryTaskException.class);
            if (cause.isPresent()) {
               observer.onFailed(cause.get());
            } else {
               // Any other cause, such as a runtime exception, is wrapped so the observer always
               // receives a SummaryTaskException.
               observer.onFailed(new SummaryTaskFailedException("Could not create log summary", e.getCause()));
            }
         }
      }
   }

   // tasks

   private void onTaskProgress(TaskStatus status) {
      // Assumes ACTIVE statuses carry a SummaryProgress value; anything else fails the cast and
      // ends the worker.
      SummaryProgress progress = (SummaryProgress) status.getValue();
      publish(progress);
   }

   private SummarySuccess onTaskCompleted() throws SummaryTaskException {
      TaskResult result = getTaskResult();
      TaskErrorResult error = result.getError();
      if (error != null) {
         // Exit code 21 is treated as cancellation, so done reports onCancelled instead of
         // onFailed.
         if (error.getExitCode() == 21) throw new SummaryTaskCancelledException();
         LOGGER.info("Summary task failed ({})", taskId);
         throw new SummaryTaskFailedException(error.getMessage());
      } else {
         LOGGER.info("Summary task succeeded ({})", taskId);
         return (SummarySuccess) result.getSuccess();
      }
   }

   private void startTask() throws
         SummaryTaskQueueFailedException {
      Preconditions.checkState(taskId == null, "task started");
      try {
         taskId = service.queueSummaryTask(log);
         if (taskId != null) LOGGER.info("Summary task queued ({})", taskId);
      } catch (RestClientException ex) {
         throw new SummaryTaskQueueFailedException(ex);
      }
   }

   private Optional<TaskStatus> getOptionalTaskStatus() throws SummaryTaskFailedException {
      try {
         if (taskId == null) return Optional.empty();
         LOGGER.debug("Requesting summary task status ({})", taskId);
         return Optional.of(service.getTaskStatus(taskId));
      } catch (RestClientException ex) {
         // A network error while polling ends the whole worker as a failure; there is no retry.
         throw new SummaryTaskFailedException(String.format("Could not get task status (%s)", taskId), ex);
      }
   }

   private TaskResult getTaskResult() throws
         SummaryTaskQueryResultFailedException {
      Preconditions.checkState(taskId != null, "task not started");
      try {
         LOGGER.info("Requesting summary task result ({})", taskId);
         return service.getTaskResult(taskId);
      } catch (RestClientException ex) {
         throw new SummaryTaskQueryResultFailedException(ex);
      }
   }

   private void cancelTask() throws SummaryTaskCancelledException {
      // Nothing was queued yet, so there is nothing remote to cancel and the loop stops at once.
      if (taskId == null) {
         LOGGER.info("Summary task for '{}' cancelled", log.getId());
         throw new SummaryTaskCancelledException();
      }
      if (cancelSent) return;

      // After the request is sent the loop keeps polling until the task reports COMPLETED; errors
      // here are only logged and retried on the next pass.
      try {
         LOGGER.info("Summary task cancellation requested ({})", taskId);
         service.cancelTask(taskId);
         cancelSent = true;
      } catch (RestClientException ex) {
         LOGGER.error("Could not cancel summary task", ex);
         // ignore
      }
   }

   // observable

   interface Observer {
      void onProgress(SummaryProgress progress);

      void onSuccess(SummarySuccess success);

      void onCancelled();

      void onFailed(SummaryTaskException exception);
   }

   // exceptions

   static class SummaryTaskException extends Exception {
      SummaryTaskException() {}

      SummaryTaskException(String message) {
         super(message);
      }

      SummaryTaskException(String message, Throwable cause) {
         super(message, cause);
      }
   }

   private static class SummaryTaskQueueFailedException extends SummaryTaskException {
      SummaryTaskQueueFailedException(Throwable cause) { super("Could not queue summary task", cause); }
   }

   private static class SummaryTaskQueryResultFailedException extends SummaryTaskException {
      SummaryTaskQueryResultFailedException(RestClientException ex) { super("Could not get summary task result", ex); }
   }

   private static class SummaryTaskFailedException extends SummaryTaskException {
      SummaryTaskFailedException(String message) { super(message); }

      SummaryTaskFailedException(String message, Throwable ex) {
         super(message, ex);
      }
   }

   /**
    * Marker type that done maps to onCancelled rather than onFailed.
    */
   private static class SummaryTaskCancelledException extends SummaryTaskException { }
}
