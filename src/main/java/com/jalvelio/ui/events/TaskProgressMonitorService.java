/*
 * Background side of task progress polling. Each poll snapshots the registered tasks, passes any
 * pending cancel to the model and asks the model for one status event per task. If the poll
 * request fails, it builds one query error event per task instead. delayBackground paces the polls
 * through the model, and fireEventsInForeground passes each resulting batch back to the
 * controller.
 */
package com.jalvelio.ui.events;

import com.jalvelio.ui.UiBackgroundEventService;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

class TaskProgressMonitorService<S, R> implements UiBackgroundEventService<TaskProgressEvent<S, R>> {
    private final TaskProgressEventsController<S, R> controller;
    private final ConcurrentMap<String, TaskState<S, R>> tasks;
    private final TaskProgressEventsModel<S, R> model;

    public TaskProgressMonitorService(TaskProgressEventsController<S, R> controller,
                                      ConcurrentMap<String, TaskState<S, R>> tasks,
                                      TaskProgressEventsModel<S, R> model) {
        this.controller = controller;
        this.tasks = tasks;
        this.model = model;
    }

    @Override
    public TaskProgressEvent<S, R>[] getEventsInBackground() {
        // A snapshot, so tasks added or removed during the poll don't change the loop; events line
        // up with tasks by index.
        TaskState<S, R>[] taskStates = getTaskStates();
        TaskProgressEvent<S, R>[] progressEvents = createTaskProgressEvents(taskStates);
        for (int i = 0; i < taskStates.length; i++) {
            TaskState<S, R> taskState = taskStates[i];
            // The cancelled flag keeps model.cancel to one call per task, because the cancel
            // request stays set over later polls.
            if (taskState.isCancelRequested() && !taskState.isCancelled()) {
                model.cancel(taskState.getTaskId());
                taskState.setCancelled(true);
            }
            // Status is still queried after a cancel, so the callback keeps getting events until
            // the task completes or goes missing.
            TaskProgressEvent<S, R> progressEvent = model.getStatus(taskState);
            progressEvents[i] = progressEvent;
        }
        return progressEvents;
    }

    @Override
    public TaskProgressEvent<S, R>[] createRequestFailedInBackgroundEvent(Exception ex) {
        TaskState<S, R>[] taskStates = getTaskStates();
        TaskProgressEvent<S, R>[] progressEvents = createTaskProgressEvents(taskStates);
        for (int i = 0; i < taskStates.length; i++) {
            TaskState<S, R> taskState = taskStates[i];
            // Every tracked task gets the same exception and none is removed, since the error
            // handler keeps tasks registered.
            progressEvents[i] = new QueryErrorTaskProgressEvent<>(taskState, ex);
        }
        return progressEvents;
    }

    private TaskState<S, R>[] getTaskStates() {
        // Generic arrays can't be created directly, so a raw TaskState array sized from the map is
        // filled from its values.
        return tasks.values().toArray(new TaskState[tasks.values().size()]);
    }

    @SuppressWarnings("unchecked")
    private TaskProgressEvent<S, R>[] createTaskProgressEvents(TaskState<S, R>[] tasks) {
        // Unchecked cast of a raw array, sized to the snapshot so each event pairs with the task
        // at the same index.
        return (TaskProgressEvent<S, R>[]) new TaskProgressEvent[tasks.length];
    }

    @Override
    public void delayBackground() {
        model.delay();
    }

    @Override
    public void fireEventsInForeground(List<TaskProgressEvent<S, R>> events) {
        controller.fireStatusEvents(events);
    }
}
