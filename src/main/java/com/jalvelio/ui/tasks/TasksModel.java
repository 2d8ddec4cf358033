package com.jalvelio.ui.tasks;

/**
 * An interface to define the operations of tasks models, that is, objects that
 * supply the current task events.
 */
public interface TasksModel {
    /**
     * Both methods are called from TasksController's background event service.
     */
    TaskEvent[] getTasks();

    void delay();
}
