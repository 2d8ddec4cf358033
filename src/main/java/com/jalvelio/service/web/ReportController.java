/*
 * Queues the selection report: the backup date and live flag from the body, together with the
 * telemetry session provider, go to the task factory. The task is queued under
 * "SelectionReportTask", and the registry's string is returned.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.report.ReportModel;
import com.jalvelio.service.report.selection.SelectionReportGeneratorTaskFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.talrotro.telemetry.TelemetrySessionProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The backup selection report, of the live selection or of one backup ("SelectionReportTask").
 */
@RestController
public class ReportController {

    private final SelectionReportGeneratorTaskFactory taskFactory;
    private final TaskRegistry taskRegistry;
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    public ReportController(SelectionReportGeneratorTaskFactory taskFactory, TaskRegistry taskRegistry,
                            TelemetrySessionProvider telemetrySessionProvider) {
        this.taskFactory = taskFactory;
        this.taskRegistry = taskRegistry;
        this.telemetrySessionProvider = telemetrySessionProvider;
    }

    @PostMapping("report/selection")
    public String generate(@RequestBody ReportModel report) {
        // The factory builds the task in the request thread, so an exception there fails the
        // request before anything is queued.
        return taskRegistry.queue("SelectionReportTask",
                taskFactory.createTask(report.getBackupDate(), report.isLiveReport(), telemetrySessionProvider));
    }
}
