/*
 * Menu action for automatic backups: with an account connected it opens the options dialog at the
 * backup schedule page, otherwise it runs the setup wizard. Unlike the options action, it records
 * a telemetry event rather than a page view.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.options.OptionsDialogService;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.telemetry.EventName;
import com.jalvelio.ui.wizard.setup.SetupWizardAction;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ScheduleBackupAction extends AbstractAction {

    private final OptionsDialogService optionsDialogService;
    private final AccountSetting accountSetting;
    private final SetupWizardAction wizardAction;
    private final TelemetryOperations telemetry;

    @Autowired
    ScheduleBackupAction(
            StringResource strRes,
            OptionsDialogService optionsDialogService,
            AccountSetting accountSetting,
            SetupWizardAction wizardAction,
            TelemetryOperations telemetry) {
        super(strRes.getString("ui.schedule"));
        this.optionsDialogService = optionsDialogService;
        this.accountSetting = accountSetting;
        this.wizardAction = wizardAction;
        this.telemetry = telemetry;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        telemetry.trackEvent(EventName.SCHEDULE.getName());
        // The cast requires a Component source; that component is passed on to either the dialog
        // or the wizard.
        java.awt.Component source = (java.awt.Component) e.getSource();

        if (accountSetting.isConnected()) {
            optionsDialogService.openAtBackupSchedulePage(source);
        } else {
            // The wizard gets a fresh event with the same source and an empty command.
            wizardAction.actionPerformed(new ActionEvent(source, 0, ""));
        }
    }

}
