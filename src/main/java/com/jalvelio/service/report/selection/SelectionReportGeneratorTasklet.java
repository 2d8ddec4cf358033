/*
 * A task unit that runs one selection report through a ReportGenerator and reports its progress.
 * execute records the start on the shared progress object, asks the generator for the report bytes
 * with the cancellation token, telemetry session and status text, and wraps them with start time
 * and duration in a success result. Any exception from the generator propagates out of execute.
 * getStatus can be polled meanwhile and refreshes the elapsed time on the same progress object it
 * returns.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.SelectionReportProgress;
import com.jalvelio.dto.tasks.SelectionReportTaskSuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.Tasklet;
import com.talrotro.telemetry.TelemetrySession;

import java.time.Instant;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionReportGeneratorTasklet implements Tasklet {
    private final static Logger LOGGER = LoggerFactory.getLogger(SelectionReportGeneratorTasklet.class);
    private final ReportGenerator reportGenerator;
    private final SelectionReportProgress selectionReportProgress;
    private final StringResource strRes;
    private final Instant startTime;
    private final Instant backupDate;
    private final CancellationToken cancellationToken;
    private final StatusText statusText;
    private final TelemetrySession telemetrySession;

    /**
     * A report generator tasklet
     * @param reportGenerator   See {@link ReportGenerator}.
     */
    SelectionReportGeneratorTasklet(
            ReportGenerator reportGenerator,
            SelectionReportProgress selectionReportProgress,
            StringResource strRes,
            Instant startTime,
            Instant backupDate,
            CancellationToken cancellationToken,
            StatusText statusText,
            TelemetrySession telemetrySession) {
        this.reportGenerator = reportGenerator;
        this.selectionReportProgress = selectionReportProgress;
        this.strRes = strRes;
        this.startTime = startTime;
        this.backupDate = backupDate;
        this.cancellationToken = cancellationToken;
        this.statusText = statusText;
        this.telemetrySession = telemetrySession;
    }
    
    @Override
	public Result execute() throws Exception {
        // The start comes from the startTime the factory passed in, not from the moment execute
        // runs, so any gap between the two counts toward the duration.
        long start = startTime.toEpochMilli();
        selectionReportProgress.setStarted(start);
        LOGGER.info(strRes.getString("Selection Report being generated"));

        // Blocks until the whole report is produced; its bytes are held in memory and returned in
        // the success result.
        byte[] reportContents = reportGenerator.generateReport(backupDate, cancellationToken, telemetrySession, statusText);

        LOGGER.info(strRes.getString("Selection Report created"));
        
        SelectionReportTaskSuccess selectionReportTaskSuccess = new SelectionReportTaskSuccess();
        selectionReportTaskSuccess.setStarted(start);
        // Duration is the wall-clock time since the start, for example a start of 1000 ms and a
        // current time of 4500 ms give 3500.
        selectionReportTaskSuccess.setDuration(System.currentTimeMillis() - start);
        selectionReportTaskSuccess.setContent(reportContents);

        return new Result(false, false, selectionReportTaskSuccess, Collections.emptyList());
    }

    @Override
    public TaskStatusValue getStatus() {
        // Elapsed time is recomputed on every poll from the stored start, and the same progress
        // instance is updated and returned each time.
        selectionReportProgress.setElapsed(System.currentTimeMillis() - selectionReportProgress.getStarted());
        return selectionReportProgress;
    }
}
