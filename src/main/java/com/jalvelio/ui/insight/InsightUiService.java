/*
 * Thin REST client for the scans endpoints: it queues and stops scans, reports task status, and
 * reads and writes the Insight settings. Reading maps a 404 to an empty Optional, and a successful
 * update posts InsightSettingsChangedEvent so that the controller rereads the settings.
 */
package com.jalvelio.ui.insight;

import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.options.CouldNotSaveOptionsException;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.eventbus.EventBus;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

@Component
public class InsightUiService {

    private final UiPreconditions preconditions;
    private final RestService restService;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;
    private final EventBus eventBus;
    
    @Autowired
    public InsightUiService(UiPreconditions preconditions, RestService restService, RestErrorInfoUtilities restErrorInfoUtilities, EventBus eventBus) {
        this.preconditions = preconditions;
        this.restService = restService;
        // The parser is obtained once and reused to pull error details out of failed requests.
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        this.eventBus = eventBus;
    }

    ResponseEntity<String> queueScanTask() {
        // This must run off the UI thread; the controller calls it through AsyncRequestService.
        preconditions.checkBackgroundThread();
        return restService.postForEntity("scans", null, String.class);
    }

    public Optional<InsightTransferModel> read() {
        try {
            return Optional.of(restService.getForObject("scans/settings", InsightTransferModel.class));
        } catch (RestClientResponseException ex) {
            if (ex.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND))
                return Optional.empty();
            // Any status other than 404 is rethrown unchanged to the caller.
            throw ex;
        }
    }

    public void update(InsightTransferModel updatedModel) {
        try {
            restService.put("scans/settings", updatedModel);
            
            // The event is posted only after the PUT succeeds, so a failed save triggers no
            // recheck.
            eventBus.post(new InsightSettingsChangedEvent());
        } catch (RestClientResponseException ex) {
            // If the error body cannot be parsed, the original REST exception is rethrown instead
            // of the options exception.
            ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(()->ex);
            throw new CouldNotSaveOptionsException(errorInfo.getTitle(), errorInfo.getDetail(), ex);
        }
    }

    public boolean taskRunning() { return restService.getForObject("scans/task/running", Boolean.class); }

    public void taskStop() { restService.postForEntity("scans/task/stop", null, Void.class); }

    /**
     * The full response is returned so that the caller can tell OK apart from NO_CONTENT.
     */
    public ResponseEntity<InsightScanTaskResult> taskStatus() {
        return restService.getForEntity("scans/task/status", InsightScanTaskResult.class);
    }
}
