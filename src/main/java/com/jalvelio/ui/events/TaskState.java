/*
 * Per-task record holding the id, its callback and two cancel flags. cancelRequested is set on the
 * UI thread and read by the background poller, hence atomic. cancelled is read and written only by
 * the poller, to mark that the model has already been told.
 */
package com.jalvelio.ui.events;

import java.util.concurrent.atomic.AtomicBoolean;

public class TaskState<S, R> {
    private final String taskId;
    private final TaskCallback<S, R> callback;
    private final AtomicBoolean cancelRequested = new AtomicBoolean();
    private boolean cancelled;

    TaskState(String taskId, TaskCallback<S, R> callback) {
        this.taskId = taskId;
        this.callback = callback;
    }

    public String getTaskId() {
        return taskId;
    }

    TaskCallback<S, R> getCallback() {
        return callback;
    }

    void cancel() {
        cancelRequested.set(true);
    }

    boolean isCancelRequested() {
        return cancelRequested.get();
    }

    boolean isCancelled() {
        return cancelled;
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
