/*
 * Restore menu action that posts a RestoreEvent on the shared bus for its subscribers and then
 * records a restore telemetry event. It is built without a name, so the menu holding it sets its
 * text.
 */
package com.jalvelio.ui.main;

import com.jalvelio.ui.telemetry.EventName;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RestoreAction extends AbstractAction {
    private final EventBus eventBus;
    private final TelemetryOperations telemetry;

    @Autowired
    RestoreAction(EventBus eventBus, TelemetryOperations telemetry) {
        this.eventBus = eventBus;
        this.telemetry = telemetry;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        eventBus.post(new RestoreEvent());
        telemetry.trackEvent(EventName.RESTORE.getName());
    }
}
