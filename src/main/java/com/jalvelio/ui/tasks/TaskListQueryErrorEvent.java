/*
 * Carries the exception from a failed task list query and dispatches itself to the controller's
 * onTaskListQueryError handler.
 */
package com.jalvelio.ui.tasks;

class TaskListQueryErrorEvent implements TaskEvent {
    private Exception exception;

    public TaskListQueryErrorEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public void process(TasksController controller) {
        controller.onTaskListQueryError(this);
    }
}
