/*
 * Coordinates the Insight scan feature between the Swing UI, the REST-backed InsightUiService and
 * the Guava event bus. Settings are reread after the Spring context refresh and whenever account
 * or Insight settings events arrive, and the result is posted as a visibility event for the scan
 * button. scanNow queues a scan asynchronously and reports the outcome through the bus or a
 * failure callback. The background-task monitor methods poll the running state, report progress
 * and forward stop requests. The scanEnabled, running and model fields hold the state these paths
 * share.
 */
package com.jalvelio.ui.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.account.AccountDtoChangedEvent;
import com.jalvelio.ui.tasks.background.BackgroundTaskInfo;
import com.jalvelio.ui.tasks.background.BackgroundTaskMonitorService;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
class InsightUiController implements BackgroundTaskMonitorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InsightUiController.class);

    private final InsightUiService service;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final UiPreconditions preconditions;
    private final StringResource strRes;

    /**
     * Last running state seen by isRunning, so that a change event is posted only when the state
     * flips.
     */
    private boolean running;
    private InsightTransferModel model = null;
    /**
     * Stops a second scan from being queued while a request is outstanding; it is cleared before
     * the request and restored in both callbacks.
     */
    private boolean scanEnabled = true;

    @Autowired
    InsightUiController(InsightUiService service, AsyncRequestService asyncRequestService, EventBus eventBus, UiPreconditions preconditions, StringResource strRes) {
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.preconditions = preconditions;
        this.strRes = strRes;
        // Registering with the Guava bus is what delivers events to the private @Subscribe
        // handlers below.
        eventBus.register(this);
    }

    @EventListener
    public void handleContextRefresh(ContextRefreshedEvent event) {
        checkEnabled();
    }

    public void scanNow(Consumer<String> failureHandler) {
        if (!scanEnabled)
            return;
        preconditions.checkUiThread();

        scanEnabled = false;

        asyncRequestService.doRequestForObject(
                service::queueScanTask,
                response -> {
                    scanEnabled = true;
                    // ACCEPTED means the scan could not be queued; the body holds the error message
                    if (response.getStatusCode() == HttpStatus.ACCEPTED) {
                        String errorMessage = response.getBody();
                        LOGGER.error(errorMessage);
                        failureHandler.accept(errorMessage);
                    } else {
                        // Any status other than ACCEPTED counts as success, and the response body
                        // is taken as the new task id.
                        eventBus.post(new InsightScanStartedEvent(response.getBody()));
                        LOGGER.info(strRes.getString("ui.insight.scan.queued"));
                    }
                },
                throwable -> {
                    scanEnabled = true;
                    String errorMessage = strRes.getString("ui.insight.scan.could.not.queue.task");
                    LOGGER.error(errorMessage, throwable);
                    failureHandler.accept(errorMessage);
                }
        );
    }

    private void setEnabled(InsightTransferModel model) {
        preconditions.checkUiThread();

        // The check compares identity, so only the very same model instance is skipped; a freshly
        // read but equal model posts the event again.
        if (this.model != null && this.model == model)
            return;

        this.model = model;
        // The button is visible only when discovery is on, the install is licensed and the button
        // is not hidden; for example, licensed with discovery on but hideScanButton set gives
        // false.
        boolean visible = !model.isDiscoveryDisabled() && model.isLicensed() && !model.isHideScanButton();
        eventBus.post(new InsightScanActionChangeEvent(visible));
    }

    private void checkEnabled() {
        // A missing settings resource (an empty Optional) falls back to a default-constructed
        // model; failures are only logged and leave the button state as it was.
        asyncRequestService.doRequestForObject(service::read,
            model -> setEnabled(model.orElseGet(InsightTransferModel::new)),
            t -> LOGGER.warn(strRes.getString("ui.insight.supported.check.fail"), t)
        );
    }

    @Subscribe
    private void handleEvent(AccountDtoChangedEvent event) {
        checkEnabled();
    }

    @Subscribe
    private void handleEvent(InsightSettingsChangedEvent event) {
        checkEnabled();
    }

    @Override
    public boolean isRunning() {
        boolean running = service.taskRunning();
        if (this.running != running) {
            this.running = running;
            // While a scan runs, the button stays visible but is disabled with a running tooltip;
            // when it stops, the button is re-enabled and the default tooltip applies.
            eventBus.post(getInsightScanActionChangeEvent(running));
        }

        return service.taskRunning();
    }

    @Override
    public Optional<BackgroundTaskInfo> getTaskInfo() {
        ResponseEntity<InsightScanTaskResult> response = service.taskStatus();
        // OK gives progress from the body, with a missing scan count shown as 0. NO_CONTENT means
        // there is no task and returns empty quietly, while other statuses are logged and also
        // return empty.
        if (response.getStatusCode() == HttpStatus.OK) {
            InsightScanTaskResult body = Preconditions.checkNotNull(response.getBody());
            return Optional.of(new BackgroundTaskInfo(
                    strRes.getString("ui.insight.running.heading"),
                    body.getStatus(),
                    body.getTimeElapsedMilli(),
                    strRes.format("ui.insight.running.progress.0", body.getScanCount().orElse(0L)), 0, 0));
        } else if (response.getStatusCode() != HttpStatus.NO_CONTENT) {
            LOGGER.error(strRes.getString("ui.insight.running.progress.error"));
        }
        return Optional.empty();
    }

    @Override
    public void stop() {
        service.taskStop();
    }

    private InsightScanActionChangeEvent getInsightScanActionChangeEvent(boolean isRunning) {
        return isRunning
                ? new InsightScanActionChangeEvent(false,  strRes.getString("Insight scan running"))
                : new InsightScanActionChangeEvent(true, null);
    }
}
