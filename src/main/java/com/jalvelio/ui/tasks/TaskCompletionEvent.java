/*
 * Event for a task reported as completed, which process dispatches to the controller's
 * onTaskCompleted. The task name is the part of the id before the first hyphen, and identity rests
 * on the full id alone.
 */
package com.jalvelio.ui.tasks;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

public class TaskCompletionEvent implements TaskEvent {
    private final String taskName;
    private final String taskId;

    public TaskCompletionEvent(String taskId) {
        Preconditions.checkNotNull(taskId, "taskId");
        // A null id fails with NullPointerException and an id without a hyphen with
        // IllegalArgumentException; for "backup-42" the name becomes "backup".
        Preconditions.checkArgument(taskId.contains("-"), "invalid taskId format");
        this.taskName = Iterables.getFirst(Splitter.on('-').split(taskId), null);
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public void process(TasksController controller) {
        controller.onTaskCompleted(this);
    }

    /**
     * Equality and hash use only taskId; a TaskActivationEvent with the same id is never equal to
     * this event.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TaskCompletionEvent)) {
            return false;
        }
        TaskCompletionEvent that = (TaskCompletionEvent) o;
        if (!taskId.equals(that.taskId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return taskId.hashCode();
    }
}
