/*
 * Event that dispatches itself to the matching TasksController handler in process.
 */
package com.jalvelio.ui.tasks;

public interface TaskEvent {
    void process(TasksController tasksController);
}
