package com.jalvelio.service.report.selection;

import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.time.Instant;

/**
 * Creates report tasks for either live or backup data. Which generator is used is fixed when the
 * task is created.
 */
public interface SelectionReportGeneratorTaskFactory {
    /**
     * Creates a task that generates a selection report.
     *
     * @param backupDate The date and time of the backup.
     * @param liveReportStatus True to use the live report generator, otherwise the backup report generator.
     * @param telemetrySessionProvider Provides the current telemetry session
     *
     * @return  A builder for the task.
     */
    SimpleTaskBuilderFactory.Builder createTask(Instant backupDate, boolean liveReportStatus,
                       TelemetrySessionProvider telemetrySessionProvider);
}
