/*
 * Final outcome of a report generation task, carried by ReportGenerationCompletedEvent.
 */
package com.jalvelio.ui.selection.report.generator;

public enum ReportGenerationCompletedStatus {
    SUCCESSFUL,
    FAILED,
    CANCELLED;
}
