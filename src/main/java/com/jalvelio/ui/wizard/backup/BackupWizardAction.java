/*
 * Action that starts the backup wizard. Each click builds a one-shot launcher that disables the
 * action and asks the async request service to open a schedule transaction and a settings
 * transaction. When both are ready, the action is re-enabled and a wizard model built from them is
 * shown in a dialog. The transactions are saved only if the model reports the wizard completed. A
 * failure while opening the transactions re-enables the action and shows its message in an error
 * box.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.schedule.ConnectedUiSchedule;
import com.jalvelio.ui.schedule.UiScheduleTransaction;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupWizardAction extends AbstractAction {

    private final UiImages uiImages;
    private final ConnectedUiSettings settings;
    private final ConnectedUiSchedule schedule;
    private final BackupWizardActionService actionService;
    private final BackupWizardDialogFactory dialogFactory;
    private final AsyncRequestService requestService;
    private final TelemetryOperations telemetry;
    private final StringResource strRes;

    @Autowired
    BackupWizardAction(
        StringResource strRes,
        UiImages uiImages,
        ConnectedUiSettings settings,
        ConnectedUiSchedule schedule,
        BackupWizardActionService service,
        BackupWizardDialogFactory dialogFactory,
        AsyncRequestService requestService,
        TelemetryOperations telemetry) {
        super(strRes.getString("ui.wizard.backup"));
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.settings = settings;
        this.schedule = schedule;
        this.actionService = service;
        this.dialogFactory = dialogFactory;
        this.requestService = requestService;
        this.telemetry = telemetry;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The parent window is found from the event source, which must be an AWT component; the
        // launcher uses that window for every dialog it opens.
        WizardLauncher launcher =
            new WizardLauncher(
                this,
                UiUtilities.getWindowAncestor((java.awt.Component) e.getSource()),
                requestService,
                schedule,
                settings,
                actionService,
                dialogFactory,
                uiImages,
                strRes,
                telemetry);
        launcher.launchWizard();
    }

    /**
     * Bundles the dependencies with the parent window for a single launch; it has no state besides
     * these final fields.
     */
    private static class WizardLauncher {

        private final AbstractAction action;
        private final Window window;
        private final AsyncRequestService requestService;
        private final ConnectedUiSchedule schedule;
        private final ConnectedUiSettings settings;
        private final BackupWizardActionService actionService;
        private final BackupWizardDialogFactory dialogFactory;
        private final UiImages uiImages;
        private final StringResource strRes;
        private final TelemetryOperations telemetry;

        private WizardLauncher(
            AbstractAction action,
            Window window,
            AsyncRequestService requestService,
            ConnectedUiSchedule schedule,
            ConnectedUiSettings settings,
            BackupWizardActionService actionService,
            BackupWizardDialogFactory dialogFactory,
            UiImages uiImages,
            StringResource strRes,
            TelemetryOperations telemetry) {
            this.action = action;
            this.window = window;
            this.requestService = requestService;
            this.schedule = schedule;
            this.settings = settings;
            this.actionService = actionService;
            this.dialogFactory = dialogFactory;
            this.uiImages = uiImages;
            this.strRes = strRes;
            this.telemetry = telemetry;
        }

        void launchWizard() {
            // Stays disabled until the request finishes either way, so a second click cannot start
            // another launch while the transactions are being opened.
            action.setEnabled(false);

            requestService.doRequestForObject(
                () -> {
                    // Both transactions are opened in this supplier and returned together, so the
                    // success handler receives them as one value.
                    UiScheduleTransaction scheduleTransaction = schedule.beginTransaction(false);
                    UiSettingsTransaction settingsTransaction = settings.beginTransaction(telemetry);
                    return new WizardData(scheduleTransaction, settingsTransaction);
                },
                data -> {
                    action.setEnabled(true);
                    // A null model means creation failed and the service has already shown an
                    // error and logged it, so nothing more is done here.
                    BackupWizardModel model =
                        actionService.create(window, data.scheduleTransaction, data.settingsTransaction);
                    if (model == null) {
                        return;
                    }
                    WizardContentView view = dialogFactory.create(model, data.settingsTransaction);
                    UiDialog wizard = new UiDialog(window, uiImages, view);
                    wizard.setVisible(true);
                    // Read right after setVisible returns; if the wizard is not completed, neither
                    // transaction is committed here.
                    if (model.isCompleted()) {
                        // Commits the schedule and then the settings through the action service.
                        actionService.save(window, data.scheduleTransaction, data.settingsTransaction);
                    }
                },
                t -> {
                    // Failure path: the action is re-enabled so the wizard can be tried again,
                    // then the throwable's message is shown.
                    action.setEnabled(true);
                    JOptionPane.showMessageDialog(
                        window,
                        t.getMessage(),
                        strRes.getString("ui.wizard.error"),
                        JOptionPane.ERROR_MESSAGE);
                });
        }

        /**
         * Carries the two transactions from the request supplier to its success handler.
         */
        private final static class WizardData {
            private final UiScheduleTransaction scheduleTransaction;
            private final UiSettingsTransaction settingsTransaction;

            private WizardData(
                UiScheduleTransaction scheduleTransaction, UiSettingsTransaction settingsTransaction) {
                this.scheduleTransaction = scheduleTransaction;
                this.settingsTransaction = settingsTransaction;
            }
        }
    }
}
