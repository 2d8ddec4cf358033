package com.jalvelio.ui.archiving;

/**
 * Sent by ArchivingUiController when a task has been started.
 */
public class ArchivingStartedEvent {

    /**
     * Id of the queued task, as returned by the service when the task is queued.
     */
    private final String taskId;

    ArchivingStartedEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
