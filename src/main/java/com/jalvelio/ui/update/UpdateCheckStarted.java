package com.jalvelio.ui.update;

import com.google.common.base.Preconditions;

/**
 * Posted when the service has queued an update check; carries the task's ID.
 */
public class UpdateCheckStarted {
    private final String taskId;

    public UpdateCheckStarted(String taskId) {
        // A null ID fails at once with a NullPointerException naming taskId.
        this.taskId = Preconditions.checkNotNull(taskId, "taskId");
    }

    public String getTaskId() {
        return taskId;
    }
}
