/*
 * Starts the main window behind an optional password challenge. start takes the frame from the
 * holder, registers a prompt handler on the model's event bus and asks the async request service
 * for the password prompt setting. A value of 2 shows a password dialog; any other value builds
 * the window at once. The handler reacts only to STARTUP events: a pass disposes the dialog,
 * unregisters the handler and continues startup, while cancel or stop records a failed challenge
 * and exits the JVM. Failures are reported through UiFatalErrorHandler.
 */
package com.jalvelio.ui.main;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiFatalErrorHandler;
import com.jalvelio.ui.account.GuiPasswordCancelEvent;
import com.jalvelio.ui.account.GuiPasswordEvent;
import com.jalvelio.ui.account.GuiPasswordPassEvent;
import com.jalvelio.ui.account.GuiPasswordStopEvent;
import com.jalvelio.ui.app.UiAppArguments;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.telemetry.EventName;
import com.jalvelio.ui.telemetry.PropertyName;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.telemetry.TelemetryOperations;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MainWindowStarter {
    private final UiAppArguments arguments;
    private final MainWindowHolder mainWindowHolder;
    private final MainWindowFactory mainWindowFactory;
    private final MainWindowModel model;
    private final AsyncRequestService requestService;
    private final TelemetryOperations telemetry;
    /**
     * Set only in the setting callback when a prompt is needed; the handler's methods dispose it,
     * so they depend on it being assigned before any STARTUP password event arrives.
     */
    private UiDialog passwordDialog;

    @Autowired
    MainWindowStarter(UiAppArguments arguments,
                      MainWindowHolder mainWindowHolder,
                      MainWindowFactory mainWindowFactory,
                      MainWindowModel model,
                      AsyncRequestService requestService,
                      TelemetryOperations telemetry) {
        this.arguments = arguments;
        this.mainWindowHolder = mainWindowHolder;
        this.mainWindowFactory = mainWindowFactory;
        this.model = model;
        this.requestService = requestService;
        this.telemetry = telemetry;
    }

    /**
     * Catches any Throwable from getting the frame or launching the check; failures of the async
     * request itself go to its own error callback instead.
     */
    public void start() {
        try {
            JFrame frame = mainWindowHolder.getFrame();
            performSecurityCheck(frame, model.brand().getBrandName());
        } catch (Throwable ex) {
            showStartupError(ex);
        }
    }

    /**
     * Builds the window on the holder's frame, then opens the start page only if the arguments
     * name one; any exception is reported against that same frame.
     */
    private void startContinued(JFrame frame) {
        try {
            MainWindow mainWindow = mainWindowFactory.create(frame);

            arguments.getStartPage().ifPresent(mainWindow::showPage);
        } catch (Exception e) {
            UiFatalErrorHandler.handleStartupException(frame, e);
        }
    }

    /**
     * Uses a new visible frame rather than the holder's, because the failure may have come from
     * obtaining that frame.
     */
    private void showStartupError(Throwable e) {
        JFrame frame = new JFrame();
        frame.setVisible(true);
        UiFatalErrorHandler.handleStartupException(frame, e);
    }

    private void performSecurityCheck(JFrame frame, String title) {
        final var bus = model.eventBus();
        // Registered before the request starts, so the handler is subscribed before the dialog can
        // post any password event.
        bus.register(new GuiPasswordPromptHandler(frame, bus));

        requestService.doRequestForObject(
                () -> model.guiPasswordPromptSetting().getValue(model.settings()),
                setting -> {
            // Equal to 2 shows the dialog; any other value, for example 0 or 1, goes straight to
            // startContinued.
            if (setting.intValue() == 2) {
                passwordDialog = new UiDialog(frame, model.uiImages(),
                    model.guiPasswordContentViewFactory().create(
                        GuiPasswordEvent.EventType.STARTUP, title));
                // The dialog is shown later on the Swing event thread; startup then continues only
                // from the handler.
                SwingUtilities.invokeLater(() -> passwordDialog.setVisible(true));
            } else {
                startContinued(frame);
            }
        }, e -> UiFatalErrorHandler.handleStartupException(frame, e));
    }

    /**
     * Inner class so it can reach passwordDialog, telemetry and startContinued of the enclosing
     * starter.
     */
    private class GuiPasswordPromptHandler {
        private final JFrame frame;
        private final EventBus eventBus;

        GuiPasswordPromptHandler(final JFrame frame, final EventBus eventBus) {
            this.frame = frame;
            this.eventBus = eventBus;
        }

        @Subscribe
        public void handleGuiPasswordPassEvent(GuiPasswordPassEvent event) {
            // Events of any other type are ignored and leave the handler registered.
            if (event.getType() == GuiPasswordEvent.EventType.STARTUP) {
                final Map<String, String> properties = Maps.newHashMap();
                properties.put(PropertyName.SUCCESS.getKey(), Boolean.TRUE.toString());
                telemetry.trackEvent(EventName.PASSWORD_CHALLENGE.getName(),
                    properties, Collections.emptyMap());

                passwordDialog.dispose();
                // Unregistering stops a second STARTUP pass event from building the window again.
                eventBus.unregister(this);
                startContinued(frame);
            }
        }

        @Subscribe
        public void handleGuiPasswordCancelEvent(GuiPasswordCancelEvent event) {
            if (event.getType() == GuiPasswordEvent.EventType.STARTUP) {
                stopAndCancel();
            }
        }

        @Subscribe
        public void handleGuiPasswordStopEvent(GuiPasswordStopEvent event) {
            if (event.getType() == GuiPasswordEvent.EventType.STARTUP) {
                stopAndCancel();
            }
        }

        /**
         * Cancel and stop are treated the same: record success as false, close the dialog, then
         * end the JVM with status 0; the suppression covers the System.exit call.
         */
        @SuppressFBWarnings("DM_EXIT")
        private void stopAndCancel() {
            final Map<String, String> properties = Maps.newHashMap();
            properties.put(PropertyName.SUCCESS.getKey(), Boolean.FALSE.toString());
            telemetry.trackEvent(EventName.PASSWORD_CHALLENGE.getName(),
                properties, Collections.emptyMap());

            passwordDialog.dispose();
            eventBus.unregister(this);
            System.exit(0);
        }
    }
}
