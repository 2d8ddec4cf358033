package com.jalvelio.ui.progress;

/**
 * Combines logic to start a remote task and display its name.
 * @param <TaskData> data required to start the task.
 */
public interface RemoteTaskStarter<TaskData> {
    /**
     * Starts a remote task.
     * @param taskData any task specific data.
     * @return the task id.
     */
    String startTask(TaskData taskData);

    /**
     * @return a user-consumable display name for the task.
     */
    String getTaskDisplayName();
}
