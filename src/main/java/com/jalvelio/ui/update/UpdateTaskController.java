/*
 * Follows one service task from its ID to its end. activate queues started on the UI thread, and a
 * SwingWorker then polls the model in the background until the task completes. The worker's
 * done(), which SwingWorker runs on the event dispatch thread, passes the result to one subclass
 * hook. All five hooks therefore run on that thread and may touch Swing directly. The completion
 * callback is called in a finally block, so it runs once done() starts, whatever the outcome.
 */
package com.jalvelio.ui.update;

import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.tasks.TaskCompletionCallback;
import com.jalvelio.ui.tasks.TaskController;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows one update task to its end in the background and hands the outcome to the subclass on
 * the UI thread; the task completion callback runs after that.
 */
abstract class UpdateTaskController implements TaskController {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateTaskController.class);

    protected final UpdateModel model;
    protected final UpdateView view;

    UpdateTaskController(UpdateModel model, UpdateView view) {
        this.model = Preconditions.checkNotNull(model, "model");
        this.view = Preconditions.checkNotNull(view, "view");
    }

    @Override
    public void activate(String taskId, TaskCompletionCallback completionCallback) {
        Preconditions.checkArgument(taskId != null && !taskId.isEmpty(), "taskId");
        Preconditions.checkNotNull(completionCallback, "completionCallback");
        LOGGER.info("Following update task {}", taskId);
        // Queued before the worker starts, so started reaches the event thread ahead of done();
        // invokeLater lets activate be called from any thread.
        SwingUtilities.invokeLater(() -> started(taskId));
        new SwingWorker<TaskResult, Void>() {
            @Override
            protected TaskResult doInBackground() throws Exception {
                // Blocks this worker thread, polling once a second, until the task reports
                // COMPLETED; no timeout applies.
                return model.awaitResult(taskId);
            }

            @Override
            protected void done() {
                try {
                    // get() does not wait here, because done() runs only after doInBackground has
                    // finished; a failure of awaitResult comes back wrapped in ExecutionException.
                    TaskResult result = get();
                    // Cancellation is checked before the error, so a cancelled task that also
                    // carries an error is reported as cancelled. Success is assumed when neither
                    // applies.
                    if (result.taskIsCancelled()) {
                        cancelled(taskId);
                    } else if (result.getError() != null) {
                        failed(taskId, result.getError());
                    } else {
                        succeeded(taskId, result.getSuccess());
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that throwing InterruptedException cleared, then
                    // reports the task as lost.
                    Thread.currentThread().interrupt();
                    queryFailed(taskId, e.getMessage());
                } catch (ExecutionException e) {
                    LOGGER.warn("Could not follow update task {}", taskId, e.getCause());
                    // Uses the root cause's message so the user sees the underlying error rather
                    // than the wrapper's text.
                    queryFailed(taskId, Throwables.getRootCause(e).getMessage());
                } finally {
                    // Runs even if a hook throws, so whoever activated this controller learns that
                    // following has ended.
                    completionCallback.completed();
                }
            }
        }.execute();
    }

    protected abstract void started(String taskId);

    protected abstract void succeeded(String taskId, TaskSuccessResult success);

    protected abstract void failed(String taskId, TaskErrorResult error);

    protected abstract void cancelled(String taskId);

    protected abstract void queryFailed(String taskId, String message);
}
