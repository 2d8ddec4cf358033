/*
 * Opens the snapshot import dialog when its action fires. Each event records a page view in
 * telemetry and finds the window that holds the event source. It then builds a new
 * SnapshotImportView, wraps it in a SnapshotImportDialogContentView and places that in a UiDialog
 * owned by the window. The injected services are held only to be passed on to the view, which does
 * the loading and saving, and this class keeps no state between events.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.telemetry.EventName;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring bean, one instance and its ten injected collaborators serve every action event that
 * it is attached to.
 */
@Component
public class SnapshotImportAction implements ActionListener
{
    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final EventBus eventBus;
    private final FileChooserFactory fileChooserFactory;
    private final RestService restService;
    private final RestErrorInfoUtilities restErrorInfoUtilities;
    private final AsyncRequestService requestService;
    private final CredentialsUiFactory credentialsFactory;
	private final TelemetryOperations telemetry;

    /**
     * Spring injects all ten collaborators through this package-private constructor; each is
     * stored as given and none is checked for null here.
     */
    @Autowired
    SnapshotImportAction(
            final StringResource strRes,
            final UiStyles uiStyles,
            final UiImages uiImages,
            final EventBus eventBus,
            final FileChooserFactory fileChooserFactory,
            final RestService restService,
            final RestErrorInfoUtilities restErrorInfoUtilities,
            final AsyncRequestService requestService,
            final CredentialsUiFactory credentialsFactory,
            final TelemetryOperations telemetry)
    {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.eventBus = eventBus;
        this.fileChooserFactory = fileChooserFactory;
        this.restService = restService;
        this.restErrorInfoUtilities = restErrorInfoUtilities;
        this.requestService = requestService;
        this.credentialsFactory = credentialsFactory;
        this.telemetry = telemetry;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The page view is recorded before the dialog is built, so it is counted even if building
        // the dialog throws.
        telemetry.trackPageView(EventName.SNAPSHOT_IMPORT.getName());

        // The class name is written out in full because Spring's Component annotation is imported
        // under the same simple name; the cast throws ClassCastException if the event source is
        // not an AWT component.
        final Window window = UiUtilities.getWindowAncestor((java.awt.Component)e.getSource());
        // A new view is built for every event, and its constructor makes two server queries on
        // this thread, so each dialog starts from the server's current settings rather than from
        // an earlier dialog's state.
        final UiDialog snapshotdialog = new UiDialog(window, uiImages,
                                                     new SnapshotImportDialogContentView(strRes,
                                                                                     new SnapshotImportView(strRes,
                                                                                                            uiStyles,
                                                                                                            uiImages,
                                                                                                            eventBus,
                                                                                                            fileChooserFactory,
                                                                                                            restService,
                                                                                                            restErrorInfoUtilities,
                                                                                                            requestService,
                                                                                                            credentialsFactory),
                                                                                     eventBus));

        snapshotdialog.setVisible(true);
    }
}
