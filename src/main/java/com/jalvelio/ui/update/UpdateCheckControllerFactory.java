package com.jalvelio.ui.update;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UIEventService;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the controller that follows update checks for a main window.
 */
@Component
public class UpdateCheckControllerFactory {
    private final StringResource strRes;
    private final AsyncRequestService asyncRequestService;
    private final UIEventService uiEventService;

    @Autowired
    public UpdateCheckControllerFactory(StringResource strRes, AsyncRequestService asyncRequestService,
                                        UIEventService uiEventService) {
        this.strRes = strRes;
        this.asyncRequestService = asyncRequestService;
        this.uiEventService = uiEventService;
    }

    /**
     * @param owner the window the messages belong to
     * @param model the model shared with the install controller
     */
    public UpdateCheckController create(JFrame owner, UpdateModel model) {
        // Each call builds a new view tied to the owner window. The model comes in from outside so
        // that check and install controllers share the updates found.
        return new UpdateCheckController(model, new UpdateView(owner, strRes), asyncRequestService, uiEventService);
    }
}
