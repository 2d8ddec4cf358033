/*
 * Immutable pairing of a TaskController with a suppress flag; both are fixed at construction and
 * only read back through getters.
 */
package com.jalvelio.ui.tasks;

/**
 * The registration information for a {@link com.jalvelio.ui.tasks.TaskController}.
 *
 */
class TaskControllerRegistration {
    private final TaskController taskController;
    private final boolean suppress;

    TaskControllerRegistration(TaskController taskController, boolean suppress) {
        this.taskController = taskController;
        this.suppress = suppress;
    }

    public TaskController getTaskController() {
        return taskController;
    }

    public boolean isSuppress() {
        return suppress;
    }
}
