/*
 * Starts report generation by posting a ReportModel to the report/selection REST endpoint through
 * the request service. The response body is treated as a task id and announced on the event bus as
 * a ReportGenerationEvent. Failures are only logged.
 */
package com.jalvelio.ui.selection.report.generator;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.report.ReportModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.selection.report.generator.progress.ReportGenerationEvent;
import com.google.common.eventbus.EventBus;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class ReportGeneratorController {

    private final AsyncRequestService requestService;
    private final RestService restService;
    private final EventBus eventBus;
    private final StringResource strRes;

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportGeneratorController.class);

    @Autowired
    public ReportGeneratorController(final AsyncRequestService requestService,
                                     final RestService restService,
                                     final EventBus eventBus,
                                     final StringResource strRes) {
        this.requestService = requestService;
        this.restService = restService;
        this.eventBus = eventBus;
        this.strRes = strRes;
    }

    /**
     * Builds the model from the date and live flag, then gives the request service three
     * callbacks. The supplier performs the POST and yields the response body. The success callback
     * wraps that body, used as the task id, in a ReportGenerationEvent. The failure callback logs
     * the failure's cause under a localized message.
     */
    public void generateBackupSelectionReport(final Instant backupDate, final boolean liveReport) {
        final ReportModel reportModel = new ReportModel(backupDate, liveReport);

        requestService.doRequestForObject(() -> doRequest(reportModel),
                                          (id) -> eventBus.post(new ReportGenerationEvent(id)),
                                          (failure) -> LOGGER.error(strRes.format("ui.selection.report.generation.failed.error",
                                                                                  failure.getCause())));
    }

    /**
     * Public variant that returns the whole ResponseEntity, with the body typed as String.
     */
    public ResponseEntity<String> request(final ReportModel reportModel) {
        return restService.postForEntity("report/selection", reportModel, String.class);
    }

    private String doRequest(final ReportModel reportModel) {
        return request(reportModel).getBody();
    }
}
