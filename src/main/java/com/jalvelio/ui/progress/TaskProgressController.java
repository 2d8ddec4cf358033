package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.SwingTaskSchedulingServices;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiTaskSchedulingServices;
import com.jalvelio.ui.events.ActiveTaskProgressEvent;
import com.jalvelio.ui.events.CompletedTaskProgressEvent;
import com.jalvelio.ui.events.MissingTaskProgressEvent;
import com.jalvelio.ui.events.QueryErrorTaskProgressEvent;
import com.jalvelio.ui.events.QueuedTaskProgressEvent;
import com.jalvelio.ui.events.TaskCallback;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.tasks.TaskCompletionCallback;
import com.jalvelio.ui.tasks.TaskController;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for a single active task. Used to display task progress and respond to cancel and done events.
 * @param <P> the progress type
 * @param <S> the success type
 */
public abstract class TaskProgressController<P extends TaskStatusValue, S extends TaskSuccessResult> implements TaskController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskProgressController.class);

    private final TaskProgressView<P, S> view;
    private final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController;
    private final UiPreconditions preconditions;
    private final UiTaskSchedulingServices taskSchedulingServices;

    // task ID of previously started task
    private String previousTaskId;

    // task ID of currently running task
    private String activeTaskId;
    private TaskCompletionCallback taskCompletionCallback;

    /**
     * Creates a controller for the given view and task progress events controller.
     * @param view the view
     * @param taskProgressEventsController the task progress events controller
     */
    public TaskProgressController(final TaskProgressView<P, S> view,
            final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController) {
        this(view, taskProgressEventsController, new UiPreconditions(), new SwingTaskSchedulingServices());
    }

    /**
     * Creates a controller for the given view and task progress events controller.
     * @param view the view
     * @param taskProgressEventsController the task progress events controller
     * @param preconditions UI preconditions
     * @param taskSchedulingServices UI task scheduling services
     */
    public TaskProgressController(final TaskProgressView<P, S> view,
            final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
            final UiPreconditions preconditions, final UiTaskSchedulingServices taskSchedulingServices) {
        Preconditions.checkNotNull(view, "view");
        Preconditions.checkNotNull(taskProgressEventsController, "taskProgressController");
        Preconditions.checkNotNull(preconditions, "preconditions");
        Preconditions.checkNotNull(taskSchedulingServices, "taskSchedulingServices");
        this.view = view;
        this.taskProgressEventsController = taskProgressEventsController;
        this.preconditions = preconditions;
        this.taskSchedulingServices = taskSchedulingServices;
    }

    /**
     * Activates the controller.
     * View methods will be invoked until {@link #done()} is invoked.
     * If the task ID is that of the previously activated task, the task completion callback is
     * scheduled to be invoked later and the task is not started again.
     * @param taskId the task ID
     * @param taskCompletionCallback the task completion callback
     */
    @Override
    public void activate(final String taskId, final TaskCompletionCallback taskCompletionCallback) {
        Preconditions.checkNotNull(taskId, "taskId");
        Preconditions.checkArgument(!taskId.isEmpty(), "taskId empty");
        Preconditions.checkNotNull(taskCompletionCallback, "taskCompletionCallback");
        preconditions.checkUiThread();

        // Activation is only allowed after done() has cleared the previous task; activating twice
        // without done() fails here.
        Preconditions.checkState(this.taskCompletionCallback == null, "taskCompletionCallback must be null");
        Preconditions.checkState(activeTaskId == null, "activeTaskId must be null");

        // Reactivating with the same ID as the last started task only schedules the callback,
        // without registering or showing progress again, and leaves activeTaskId and the stored
        // callback null.
        if (taskId.equals(previousTaskId)) {
            taskSchedulingServices.invokeLater(taskCompletionCallback::completed);
            return;
        }
        // previousTaskId is never cleared, so the same ID stays blocked from a real restart even
        // after done().
        previousTaskId = taskId;
        activeTaskId = taskId;
        this.taskCompletionCallback = taskCompletionCallback;

        LOGGER.info("Starting task progress: " + taskId);

        // The callback holds this controller and the task ID; events it receives are forwarded to
        // the view methods, each of which requires the UI thread.
        taskProgressEventsController.register(taskId, new TaskStatusValueTaskResultTaskCallback(taskId, this));
        // Queued so the view hears of the start after activate returns, on the UI thread.
        SwingUtilities.invokeLater(() -> started(taskId));
    }

    protected void started(final String taskId) {
        preconditions.checkUiThread();
        view.started(taskId);
    }

    protected void progress(final String taskId, final P progress) {
        preconditions.checkUiThread();
        view.progress(taskId, progress);
    }

    protected void success(final String taskId, final S success) {
        preconditions.checkUiThread();
        view.completed(taskId, success);
    }

    protected void cancelled(final String taskId) {
        preconditions.checkUiThread();
        view.cancelled(taskId);
    }

    protected void failed(final String taskId, final TaskResult result) {
        preconditions.checkUiThread();
        view.failed(taskId, result.getError());
    }

    /**
     * A cancelled result is reported as cancelled even if it also has an error; failure is only
     * chosen when not cancelled.
     */
    private void completed(final String taskId, final TaskResult result) {
        Preconditions.checkNotNull(result, "result may not be null");
        preconditions.checkUiThread();
        if (result.taskIsCancelled()) {
            logTaskInfoMessage(activeTaskId, "Task progress cancelled");
            cancelled(taskId);
        } else {
            logTaskInfoMessage(activeTaskId, "Task progress completed");
            if (result.getError() != null) {
                failed(taskId, result);
            } else {
                // Unchecked cast; the caller must register views whose S matches the success type
                // the server sends.
                S success = (S) result.getSuccess();
                success(taskId, success);
            }
        }
    }

    /**
     * The taskId parameter is only used as the null test; the message always names activeTaskId,
     * so nothing is logged after done() has cleared it.
     */
    private void logTaskInfoMessage(final String taskId, final String message) {
        if (taskId != null) {
            // messages are only logged while a task is active
            LOGGER.info(message + ": " + activeTaskId);
        }
    }

    /**
     * Unlike the other view callbacks this does not check the UI thread.
     */
    protected void responseFailed(final String taskId, final String message) {
        view.responseFailed(message);
    }

    protected void missing(final String taskId) {
        view.missing(taskId);
    }

    /**
     * Cancels the active task.
     * This method must be invoked on the UI thread.
     */
    public void cancelTask() {
        preconditions.checkUiThread();
        if (activeTaskId == null) {
            return;
        }
        // Cancelling is only a request; the view learns the outcome through a later completed
        // event.
        taskProgressEventsController.cancel(activeTaskId);
    }

    /**
     * Hides the view.
     */
    public abstract void hide();

    /**
     * Invokes the task completion callback passed in at controller activation, if it has not
     * already been invoked, and clears the active task.
     */
    public void done() {
        // The callback is cleared before it is invoked so a second done(), or one triggered from
        // inside the callback, does not call it again.
        TaskCompletionCallback callback = taskCompletionCallback;
        this.activeTaskId = null;
        this.taskCompletionCallback = null;
        if (callback != null) {
            callback.completed();
        }
    }

    private static class TaskStatusValueTaskResultTaskCallback<P extends TaskStatusValue, S extends TaskSuccessResult> implements TaskCallback<P, TaskResult> {

        private final String taskId;
        private final TaskProgressController<TaskStatusValue, S> controller;

        private TaskStatusValueTaskResultTaskCallback(String taskId, TaskProgressController<TaskStatusValue, S> controller) {
            this.taskId = taskId;
            this.controller = controller;
        }

        @Override
        public void queued(QueuedTaskProgressEvent<P, TaskResult> event) {
            // do nothing - the view should have been shown earlier
        }

        @Override
        public void active(ActiveTaskProgressEvent<P, TaskResult> event) {
            // Under the raw registration in activate, P is TaskStatusValue here, so no cast is
            // needed.
            controller.progress(taskId, event.getStatus());
        }

        @Override
        public void completed(CompletedTaskProgressEvent<P, TaskResult> event) {
            controller.completed(this.taskId, event.getResult());
        }

        @Override
        public void error(QueryErrorTaskProgressEvent<P, TaskResult> event) {
            // Shows only the root cause message, which may be null for some exceptions.
            controller.responseFailed(taskId, Throwables.getRootCause(event.getException()).getMessage());
        }

        @Override
        public void missing(MissingTaskProgressEvent<P, TaskResult> event) {
            controller.missing(taskId);
        }
    }
}
