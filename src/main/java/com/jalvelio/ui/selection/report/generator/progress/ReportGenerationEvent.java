/*
 * Announces the id of a newly started report generation task on the event bus.
 */
package com.jalvelio.ui.selection.report.generator.progress;

public class ReportGenerationEvent {

    private final String taskId;

    public ReportGenerationEvent(final String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
