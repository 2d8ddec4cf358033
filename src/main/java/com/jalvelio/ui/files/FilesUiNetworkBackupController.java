/*
 * A Spring component that binds the generic backup controller to the network backup service. It
 * passes true as the final constructor flag, where the local backup controller passes false.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiNetworkBackupController extends FilesUiBackupController {
    @Autowired
    FilesUiNetworkBackupController(FilesUiNetworkBackupService service, AsyncRequestService asyncRequestService,
                                   EventBus eventBus, UiPreconditions uiPreconditions, TelemetryOperations telemetry) {
        super(service, asyncRequestService, eventBus, uiPreconditions, telemetry, true);
    }
}
