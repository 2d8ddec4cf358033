/*
 * A Spring component that binds the generic backup controller to the local backup service. It
 * passes false as the final constructor flag, where the network backup controller passes true.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiLocalBackupController extends FilesUiBackupController {
    @Autowired
    FilesUiLocalBackupController(FilesUiLocalBackupService service, AsyncRequestService asyncRequestService,
                                 EventBus eventBus, UiPreconditions uiPreconditions, TelemetryOperations telemetry) {
        super(service, asyncRequestService, eventBus, uiPreconditions, telemetry, false);
    }
}
