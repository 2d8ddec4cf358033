/*
 * Final result of a report generation run: the task start time, the outcome, and the report bytes.
 * The progress controller sets the bytes only on success and leaves them null on failure or
 * cancellation.
 */
package com.jalvelio.ui.selection.report.generator.progress;

import com.jalvelio.ui.selection.report.generator.ReportGenerationCompletedStatus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ReportGenerationCompletedEvent {

    private final long taskTime;
    private final ReportGenerationCompletedStatus status;
    private final byte[] reportContents;

    /**
     * Package-private, so only classes in this progress package can construct it.
     */
    ReportGenerationCompletedEvent(final long taskTime,
                                   final ReportGenerationCompletedStatus status,
                                   final byte[] reportContents) {
        this.taskTime = taskTime;
        this.status = status;
        this.reportContents = reportContents;
    }

    public long getTaskTime() {
        return taskTime;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getReportContents() {
        return reportContents;
    }

    public ReportGenerationCompletedStatus getStatus() {
        return status;
    }
}
