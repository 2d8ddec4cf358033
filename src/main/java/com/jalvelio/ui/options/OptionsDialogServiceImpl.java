/*
 * Opens the options dialog at a chosen page and lets the rest of the UI know when it is gone.
 * Spring builds one instance and supplies its collaborators, which it only holds and passes on.
 * Each public method picks a page id and delegates to openAt. openAt parents a new dialog to the
 * source component's window, registers a close listener and shows the dialog. On close, the
 * listener posts an OptionsChangedEvent on the shared event bus.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OptionsDialogServiceImpl implements OptionsDialogService {

    private final EventBus eventBus;
    private final UiStyles uiStyles;
    private final OptionsPageContextFactory optionsPageContextFactory;
    private final StringResource strRes;
    private final UiImages uiImages;
    private final AsyncRequestService requestService;
    private final UiPreconditions uiPreconditions;
    private final TelemetryOperations telemetry;

    @Autowired
    OptionsDialogServiceImpl(
            EventBus eventBus,
            UiStyles uiStyles,
            OptionsPageContextFactory optionsPageContextFactory,
            StringResource strRes,
            UiImages uiImages,
            AsyncRequestService requestService,
            UiPreconditions uiPreconditions,
            TelemetryOperations telemetry) {
        this.eventBus = eventBus;
        this.uiStyles = uiStyles;
        this.optionsPageContextFactory = optionsPageContextFactory;
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.requestService = requestService;
        this.uiPreconditions = uiPreconditions;
        this.telemetry = telemetry;
    }

    /**
     * A new dialog is built on every call, so no dialog object carries over between openings.
     * pageId is passed to the dialog unchanged.
     */
    private void openAt(java.awt.Component source, OptionPageId pageId) {
        Window window = UiUtilities.getWindowAncestor(source);
        OptionsDialog dlg = new OptionsDialog(
                window,
                optionsPageContextFactory,
                eventBus,
                uiStyles,
                strRes,
                uiImages,
                requestService,
                uiPreconditions,
                pageId,
                telemetry);
        // AWT delivers windowClosed after the window is disposed, not when it is merely hidden, so
        // the event is posted only once the dialog has been disposed.
        dlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                // The event is posted whether or not any option was edited or saved. Listeners
                // receive the single shared INSTANCE, with no details of what changed.
                eventBus.post(OptionsChangedEvent.INSTANCE);
            }
        });
        // The listener is attached before the dialog is shown, so a close that happens once it is
        // visible is not missed.
        dlg.setVisible(true);
    }

    @Override
    public void openAtBackupAccountPage(java.awt.Component source) {
        openAt(source, OptionPageId.BACKUP_ACCOUNT_PAGE);
    }

    @Override
    public void openAtBackupSchedulePage(java.awt.Component source) {
        openAt(source, OptionPageId.BACKUP_SCHEDULE_PAGE);
    }

    @Override
    public void openAtArchivingPage(java.awt.Component source) {
        openAt(source, OptionPageId.ARCHIVING_PAGE);
    }
}
