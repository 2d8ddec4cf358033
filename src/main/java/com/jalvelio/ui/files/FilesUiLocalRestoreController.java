/*
 * A Spring component that binds the generic restore controller to the local restore service, with
 * no behaviour of its own beyond that wiring.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiLocalRestoreController extends FilesUiRestoreController {
    @Autowired
    FilesUiLocalRestoreController(final UiPreconditions uiPreconditions,
                                  final AsyncRequestService asyncRequestService, final EventBus eventBus,
                                  final FilesUiLocalRestoreService service) {
        super(uiPreconditions, asyncRequestService, eventBus, service);
    }
}
