/*
 * Creates and saves the backup wizard's model around a schedule transaction and a settings
 * transaction. create turns any exception from the model factory into an error box plus a log
 * entry and returns null, so callers must check for null. save commits the schedule, then the
 * settings, as one command chain through the async request service. It posts OptionsChangedEvent
 * afterwards whether the save succeeded or failed.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.schedule.UiScheduleTransaction;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.google.common.eventbus.EventBus;

import java.awt.Window;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupWizardActionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupWizardActionService.class);

    private final StringResource strRes;
    private final BackupWizardModelFactory modelFactory;
    private final EventBus eventBus;
    private final AsyncRequestService requestService;

    @Autowired
    BackupWizardActionService(
        StringResource strRes,
        BackupWizardModelFactory modelFactory,
        EventBus eventBus,
        AsyncRequestService requestService) {
        this.strRes = strRes;
        this.modelFactory = modelFactory;
        this.eventBus = eventBus;
        this.requestService = requestService;
    }

    public BackupWizardModel create(
        Window window, UiScheduleTransaction schedule, UiSettingsTransaction transaction) {
        try {
            // Any Exception is caught here, runtime ones included, while Errors pass through.
            return modelFactory.create(schedule, transaction);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                window,
                strRes.getString("ui.wizard.backup.create.failed"),
                strRes.getString("ui.wizard.error"),
                JOptionPane.ERROR_MESSAGE);
            LOGGER.error("Could not create backup wizard model.", ex);
        }
        return null;
    }

    public void save(
        Window parent, UiScheduleTransaction scheduleTransaction, UiSettingsTransaction settingsTransaction) {
        requestService
            .commandChain(
                () -> {
                    // The schedule is committed first; if this commit throws, the settings commit
                    // on the next line does not run.
                    scheduleTransaction.commit();
                    settingsTransaction.commit();
                })
            .withSuccessHandler(() -> eventBus.post(OptionsChangedEvent.INSTANCE))
            .withFailureHandler(
                t -> {
                    LOGGER.error("Failed to save settings.", t);
                    JOptionPane.showMessageDialog(
                        parent,
                        strRes.getString("ui.wizard.save.failed"),
                        strRes.getString("ui.wizard.error"),
                        JOptionPane.ERROR_MESSAGE);
                    // Posted on failure too, because the schedule may already be committed even
                    // when the settings commit failed.
                    eventBus.post(OptionsChangedEvent.INSTANCE);
                })
            .start();
    }
}
