package com.jalvelio.ui.tasks;

import com.jalvelio.ui.UiBackgroundEventMonitor;
import com.jalvelio.ui.UiBackgroundEventMonitorFactory;
import com.jalvelio.ui.UiBackgroundEventService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The controller responsible for managing which pending tasks are activated for
 * processing. Tasks registered as suppressible are held back while other tasks
 * are active.
 */
@Component
public class TasksController {
    private final ErrorController errorController;
    private final UiPreconditions preconditions;
    private final UiBackgroundEventMonitor<TaskEvent> monitor;
    private final EventBus eventBus;
    /**
     * Keyed by task name. A second registration under the same name throws IllegalStateException.
     */
    private final Map<String, TaskControllerRegistration> taskControllers = Maps.newHashMap();
    /**
     * Keys are activation events, so TaskActivationEvent equality decides whether a task is
     * already active. Entries are removed only by the deactivation callback.
     */
    private Map<TaskActivationEvent, TaskController> activeTasks = Maps.newHashMap();
    /**
     * Holds at most one task. A later suppressed activation replaces an earlier pending one.
     */
    private Optional<TaskActivationEvent> pendingTask = Optional.empty();

    @Autowired
    public TasksController(final TasksModel model, final ErrorController errorController, final EventBus eventBus) {
        // The package-private constructor lets the preconditions and monitor factory be
        // substituted.
        this(model, errorController, new UiPreconditions(), eventBus, new UiBackgroundEventMonitorFactory());
    }

    TasksController(final TasksModel model, final ErrorController errorController, final UiPreconditions preconditions,
            final EventBus eventBus, final UiBackgroundEventMonitorFactory monitorFactory) {
        Preconditions.checkNotNull(model, "model");
        Preconditions.checkNotNull(errorController, "errorController");
        Preconditions.checkNotNull(preconditions, "preconditions");
        this.errorController = errorController;
        this.preconditions = preconditions;
        // Events polled by the monitor are dispatched back into this controller.
        monitor = monitorFactory.create(new BackgroundTaskEventService(model, this));
        this.eventBus = eventBus;
    }

    /**
     * Register a task of the given name with the given task controller.
     * 
     * @param taskName
     *            The task's name.
     * @param taskController
     *            The controller to be associated with the task.
     */
    public void register(final String taskName, final TaskController taskController) {
        register(taskName, taskController, true);
    }

    /**
     * Register a task of the given name with the given task controller.
     * 
     * @param taskName
     *            The task's name.
     * @param taskController
     *            The controller to be associated with the task.
     * @param exclusive
     *            When {@code true} this task is not activated while other
     *            tasks are active; its activation is kept pending until they
     *            have finished. Otherwise, it can be activated alongside other
     *            tasks.
     */
    public void register(final String taskName, final TaskController taskController, final boolean exclusive) {
        Preconditions.checkState(!taskControllers.containsKey(taskName), "only one controller per task name allowed");
        taskControllers.put(taskName, new TaskControllerRegistration(taskController, exclusive));
    }

    public void start() {
        preconditions.checkUiThread();
        monitor.start();
    }

    public void stop() {
        preconditions.checkUiThread();
        monitor.stop();
    }

    /**
     * Unlike onTaskActivated, this path does no UI-thread check and does not keep a suppressed
     * activation pending.
     */
    public void activate(final String taskId) {
        activateTask(new TaskActivationEvent(taskId));
    }

    private boolean isAlreadyActive(final TaskActivationEvent taskActivationEvent) {
        return activeTasks.containsKey(taskActivationEvent);
    }

    /**
     * Activate the task processor for the task of the given name. If no task
     * processor is active, the appropriate one is found and activated.
     * Otherwise, only processors that are allowed to run concurrently can be
     * activated; a suppressed activation is kept pending. Additionally, for any
     * given instance of the task processor, it can only be activated once, that
     * is, when it has already been activated and hasn't terminated completely,
     * it is not activated again.
     * 
     * @param taskActivationEvent
     *            The task activation event identifying which task should be
     *            activated.
     */
    void onTaskActivated(final TaskActivationEvent taskActivationEvent) {
        preconditions.checkUiThread();
        // Any task event arriving closes an active error view.
        errorResolved();
        // Events for unregistered task names are ignored.
        if (!isRegistered(taskActivationEvent.getTaskName())) {
            return;
        }
        if (isAlreadyActive(taskActivationEvent)) {
            return;
        }
        // Ignored cannot occur here, because already-active events returned above.
        if (ActivationResult.Suppressed == activateTask(taskActivationEvent)) {
            pendingTask = Optional.of(taskActivationEvent);
        }
    }

    /**
     * Deactivate the error controller if it is currently active. Otherwise,
     * nothing happens.
     */
    private void errorResolved() {
        if (errorController.isActive()) {
            errorController.deactivate();
        }
    }

    void onTaskCompleted(final TaskCompletionEvent event) {
        preconditions.checkUiThread();
        errorResolved();
        if (!isRegistered(event.getTaskName())) {
            return;
        }
        // A pending task that is reported complete is dropped, so it will not be started later.
        if (pendingTask.isPresent() && pendingTask.get().getTaskId().equals(event.getTaskId())) {
            pendingTask = Optional.empty();
        }
    }

    private boolean isRegistered(final String taskName) {
        return taskControllers.containsKey(taskName);
    }

    private enum ActivationResult {
        Ignored, Suppressed, Activated
    }

    private ActivationResult activateTask(final TaskActivationEvent taskActivationEvent) {
        if (activeTasks.containsKey(taskActivationEvent)) {
            return ActivationResult.Ignored;
        }
        final TaskControllerRegistration registration = taskControllers.get(taskActivationEvent.getTaskName());
        // isSuppress reflects the exclusive flag given at registration. Non-exclusive tasks are
        // always activated.
        if (!activeTasks.isEmpty() && registration.isSuppress()) {
            return ActivationResult.Suppressed;
        }
        final TaskController taskController = registration.getTaskController();
        // The task is recorded before activation, so a deactivation callback that runs
        // synchronously still finds and removes it.
        activeTasks.put(taskActivationEvent, taskController);
        taskController.activate(taskActivationEvent.getTaskId(),
                () -> onTaskDeactivated(taskActivationEvent));
        return ActivationResult.Activated;
    }

    void onTaskListQueryError(final TaskListQueryErrorEvent event) {
        preconditions.checkUiThread();
        // Only the first failure is shown until a later task event resolves it.
        if (!errorController.isActive()) {
            errorController.activate(event.getException());
        }
    }

    private void onTaskDeactivated(final TaskActivationEvent taskActivationEvent) {
        preconditions.checkUiThread();
        activeTasks.remove(taskActivationEvent);
        // Posted for every deactivation, before any pending task is started.
        eventBus.post(new TaskCompleteEvent());
        if (activeTasks.isEmpty() && pendingTask.isPresent()) {
            final TaskActivationEvent taskEvent = pendingTask.get();
            // The pending task is cleared before activating it, so a synchronous deactivation
            // cannot start it twice. With no tasks active, it cannot be suppressed again.
            pendingTask = Optional.empty();
            activateTask(taskEvent);
        }
    }

    private static class BackgroundTaskEventService implements UiBackgroundEventService<TaskEvent> {
        private final TasksModel model;
        private final TasksController controller;

        private BackgroundTaskEventService(final TasksModel model, final TasksController controller) {
            this.model = model;
            this.controller = controller;
        }

        @Override
        public TaskEvent[] getEventsInBackground() {
            return model.getTasks();
        }

        @Override
        public TaskEvent[] createRequestFailedInBackgroundEvent(final Exception ex) {
            // A failed query becomes a single error event and is delivered through the same
            // foreground path as task events.
            return new TaskEvent[]{new TaskListQueryErrorEvent(ex)};
        }

        @Override
        public void delayBackground() {
            model.delay();
        }

        @Override
        public void fireEventsInForeground(final List<TaskEvent> events) {
            // Events are processed in order, and each one calls the matching handler on the
            // controller.
            for (final TaskEvent event : events) {
                event.process(controller);
            }
        }

    }

}
