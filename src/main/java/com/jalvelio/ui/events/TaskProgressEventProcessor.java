/*
 * Forwards each progress event to the callback stored in its task state, and unregisters tasks
 * that reached an end state. Completed and missing events remove the task from the shared map
 * before the callback runs; queued, active and error events leave it, so the task keeps being
 * polled.
 */
package com.jalvelio.ui.events;

import java.util.concurrent.ConcurrentMap;

public class TaskProgressEventProcessor<S, R> {
    /**
     * Same map the controller registers into and the monitor service polls.
     */
    private final ConcurrentMap<String, TaskState<S, R>> tasks;

    public TaskProgressEventProcessor(ConcurrentMap<String, TaskState<S, R>> tasks) {
        this.tasks = tasks;
    }

    public void queued(QueuedTaskProgressEvent<S, R> event) {
        TaskCallback<S, R> callback = event.getState().getCallback();
        callback.queued(event);
    }

    public void active(ActiveTaskProgressEvent<S, R> event) {
        TaskCallback<S, R> callback = event.getState().getCallback();
        callback.active(event);
    }

    public void completed(CompletedTaskProgressEvent<S, R> event) {
        // Removed before the callback runs, so a callback that registers the same id again keeps
        // its new registration.
        tasks.remove(event.getState().getTaskId());
        TaskCallback<S, R> callback = event.getState().getCallback();
        callback.completed(event);
    }

    public void error(QueryErrorTaskProgressEvent<S, R> event) {
        TaskCallback<S, R> callback = event.getState().getCallback();
        callback.error(event);
    }

    public void missing(MissingTaskProgressEvent<S, R> event) {
        tasks.remove(event.getState().getTaskId());
        TaskCallback<S, R> callback = event.getState().getCallback();
        callback.missing(event);
    }
}
