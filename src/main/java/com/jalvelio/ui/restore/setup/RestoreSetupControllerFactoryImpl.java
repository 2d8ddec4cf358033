/*
 * Spring component that builds a new dialog and controller pair on each call, sharing the same
 * injected services. The dialog is created first, the controller receives it as its view, and the
 * dialog is then handed the controller, completing the two-way link before the controller is
 * returned.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.google.common.eventbus.EventBus;

import java.awt.Frame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RestoreSetupControllerFactoryImpl implements RestoreSetupControllerFactory {

    private final StringResource strRes;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private final UiPreconditions uiPreconditions;
    /**
     * Passed to each controller as its RestoreSetupService argument.
     */
    private final RestoreSetupService model;
    private final FileChooserFactory fileChooserFactory;
    private final UiDeveloperMode uiDeveloperMode;

    @Autowired
    public RestoreSetupControllerFactoryImpl(
            StringResource strRes,
            AsyncRequestService asyncRequestService,
            EventBus eventBus,
            UiPreconditions uiPreconditions,
            RestoreSetupService model,
            FileChooserFactory fileChooserFactory,
            UiDeveloperMode uiDeveloperMode) {
        this.strRes = strRes;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.uiPreconditions = uiPreconditions;
        this.model = model;
        this.fileChooserFactory = fileChooserFactory;
        this.uiDeveloperMode = uiDeveloperMode;
    }

    @Override
    public RestoreSetupController create(Frame owner) {
        // A new dialog is made for each call, so controllers do not share view state.
        RestoreSetupDialog view = new RestoreSetupDialog(owner, strRes, fileChooserFactory, uiDeveloperMode);
        RestoreSetupController controller = new RestoreSetupController(view, model, eventBus, asyncRequestService, uiPreconditions);
        // The controller needs the view in its constructor, so the view can only receive the
        // controller afterwards; this must happen before the controller is returned.
        view.setController(controller);
        return controller;
    }
}
