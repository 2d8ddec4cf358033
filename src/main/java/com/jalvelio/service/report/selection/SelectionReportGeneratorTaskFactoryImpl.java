/*
 * A Spring implementation of SelectionReportGeneratorTaskFactory that turns a report request into
 * a task builder. createTask makes a fresh progress object, cancellation token and status text for
 * each task and shares them between the tasklet and the builder. Cancel requests from the task
 * framework therefore reach the report generator, and the builder reports the same status text the
 * generator updates. The tasklet is built only when the framework calls create with a start time;
 * it uses the live generator when liveReportStatus is true and the backup generator otherwise.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.SelectionReportProgress;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.Tasklet;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SelectionReportGeneratorTaskFactoryImpl implements SelectionReportGeneratorTaskFactory {

    private final StringResource strRes;
    private final SimpleTaskBuilderFactory simpleTaskBuilderFactory;
    private final BackupReportGenerator backupReportGenerator;
    private final LiveReportGenerator liveReportGenerator;

    @Autowired
    SelectionReportGeneratorTaskFactoryImpl(
            StringResource strRes,
            SimpleTaskBuilderFactory simpleTaskBuilderFactory,
            BackupReportGenerator backupReportGenerator,
            LiveReportGenerator liveReportGenerator
            ) {
        this.strRes = strRes;
        this.simpleTaskBuilderFactory = simpleTaskBuilderFactory;
        this.backupReportGenerator = backupReportGenerator;
        this.liveReportGenerator = liveReportGenerator;
    }

    @Override
    public SimpleTaskBuilderFactory.Builder createTask(Instant backupDate, boolean liveReportStatus,
                              TelemetrySessionProvider telemetrySessionProvider) {
        SelectionReportProgress progress = new SelectionReportProgress();
        CancellationToken cancellationToken = new CancellationToken();
        StatusText statusText = new StatusText();
        // The anonymous factory captures the per-task progress, token and status text, so every
        // tasklet it creates reports into the same objects.
        Tasklet.Factory taskletFactory = new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return strRes.getString("ui.selection.report.task.title");
            }

            @Override
            public Tasklet create(Instant startTime) {
                // The telemetry session is fetched from the provider when the tasklet is created,
                // not when createTask is called.
                return new SelectionReportGeneratorTasklet(liveReportStatus ? liveReportGenerator : backupReportGenerator,
                        progress,
                        strRes,
                        startTime,
                        backupDate,
                        cancellationToken,
                        statusText,
                        telemetrySessionProvider.get());
            }
        };
        // A method reference is passed, so the builder reads the current status text each time it
        // asks, not a copy taken now.
        return simpleTaskBuilderFactory
                .builder(taskletFactory)
                .withCancellationToken(cancellationToken)
                .withStatusText(statusText::get);
    }
}
