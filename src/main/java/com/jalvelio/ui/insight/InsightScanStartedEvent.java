/*
 * Event carrying the task id that is returned when an Insight scan is queued.
 */
package com.jalvelio.ui.insight;

public class InsightScanStartedEvent {
    private final String taskId;

    InsightScanStartedEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
