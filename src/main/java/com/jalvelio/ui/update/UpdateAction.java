/*
 * Starts an update check when the action fires. The request goes through the async request service
 * with the model's startCheck. On success, the returned task id is posted as an UpdateCheckStarted
 * event on the UI event service. On failure, the error is logged and shown in an error dialog. A
 * flag blocks further clicks until one of the two callbacks has run.
 */
package com.jalvelio.ui.update;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UIEventService;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * "Check for updates": asks the service to check, then announces the check task with
 * {@link UpdateCheckStarted} so its controller follows it. A second click while the request is
 * on its way does nothing.
 */
@org.springframework.stereotype.Component
public class UpdateAction implements ActionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateAction.class);

    private final UpdateModel model;
    private final AsyncRequestService asyncRequestService;
    private final UIEventService uiEventService;
    private final StringResource strRes;

    /**
     * Set when a request is sent and cleared in both callbacks, so another check can start after a
     * success or a failure.
     */
    private boolean requesting;

    @Autowired
    public UpdateAction(RestService restService, AsyncRequestService asyncRequestService,
                        UIEventService uiEventService, StringResource strRes) {
        // The model is built here from the REST service rather than injected.
        this.model = new UpdateModel(restService);
        this.asyncRequestService = asyncRequestService;
        this.uiEventService = uiEventService;
        this.strRes = strRes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (requesting) {
            return;
        }
        requesting = true;
        // The dialog is placed over the source component when there is one; a null parent lets the
        // option pane use its default frame.
        Component parent = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        asyncRequestService.doRequestForObject(
                model::startCheck,
                taskId -> {
                    // Cleared before posting, so a listener that reacts to the event can start
                    // another check.
                    requesting = false;
                    LOGGER.info("Update check queued as {}", taskId);
                    uiEventService.post(new UpdateCheckStarted(taskId));
                },
                t -> {
                    requesting = false;
                    LOGGER.error("Could not start the update check", t);
                    JOptionPane.showMessageDialog(parent, strRes.getString("ui.update.check.failed"),
                            strRes.getString("ui.update"), JOptionPane.ERROR_MESSAGE);
                });
    }
}
