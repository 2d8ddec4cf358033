/*
 * Single-method contract taking a task id together with a TaskCompletionCallback.
 */
package com.jalvelio.ui.tasks;

public interface TaskController {
    void activate(String taskId, TaskCompletionCallback completionCallback);
}
