/*
 * Adds no behaviour of its own: it binds the generic restore controller to the network restore
 * service, together with the preconditions, async request service and Guava event bus.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiNetworkRestoreController extends FilesUiRestoreController {
    @Autowired
    FilesUiNetworkRestoreController(UiPreconditions uiPreconditions,
                                    AsyncRequestService asyncRequestService,
                                    EventBus eventBus,
                                    FilesUiNetworkRestoreService networkRestoreService) {
        super(uiPreconditions, asyncRequestService, eventBus, networkRestoreService);
    }
}
