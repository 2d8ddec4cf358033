/*
 * Carries out ThrottleUi requests by running the matching ThrottleUiService call through
 * AsyncRequestService. It reports completion back to the UI with throttleUpdated on success and on
 * error alike, so the panel is always closed and re-enabled.
 */
package com.jalvelio.ui.progress.throttle;

import com.jalvelio.ui.AsyncRequestService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottleUiController implements ThrottleUi.Controller {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThrottleUiController.class);
    private final ThrottleUi ui;
    private final AsyncRequestService asyncRequestService;
    private final ThrottleUiService service;

    public ThrottleUiController(ThrottleUi ui, AsyncRequestService asyncRequestService, ThrottleUiService service) {
        this.ui = ui;
        this.asyncRequestService = asyncRequestService;
        this.service = service;
    }

    @Override
    public void setThrottle(ThrottleUi.ThrottleSetting s) {
        // The arguments are the work to run, a success callback and an error callback.
        asyncRequestService.doCommand(() -> {
            switch (s.getCommand()) {
                case CHANGE -> service.setThrottle(s.getValue());
                case REMOVE -> service.removeThrottle();
                // UNLIMITED ignores the setting's value and always sends -1 as the override speed.
                case UNLIMITED -> service.setThrottle(-1);
                default -> throw new IllegalStateException("unknown throttle command: " + s.getCommand());
            }
        }, () -> ui.throttleUpdated(true), throwable -> {
            // The error is logged, and the UI is still notified so the OK button is re-enabled.
            LOGGER.error(throwable.getMessage(), throwable);
            ui.throttleUpdated(false);
        });
    }
}
