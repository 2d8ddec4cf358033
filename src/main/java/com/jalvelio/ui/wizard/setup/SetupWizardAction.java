/*
 * Runs the combined account and backup setup wizard from a Swing action, then saves whichever
 * parts were completed. Each trigger opens a settings transaction and a schedule transaction,
 * builds the backup model from them, and shows a dialog built by SetupWizardDialogFactory. Results
 * are read as soon as setVisible returns. The account summary and the backup model are checked
 * separately, so either part can be saved without the other. The completion event is posted last.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.schedule.ConnectedUiSchedule;
import com.jalvelio.ui.schedule.UiScheduleTransaction;
import com.jalvelio.ui.settings.ConnectedUiDefaults;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.telemetry.EventName;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardUiProxyModelContext;
import com.jalvelio.ui.wizard.account.AccountSummaryModel;
import com.jalvelio.ui.wizard.account.AccountWizardActionService;
import com.jalvelio.ui.wizard.backup.BackupWizardActionService;
import com.jalvelio.ui.wizard.backup.BackupWizardModel;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// Shows the setup wizard and saves what was completed in it.
@Component
public class SetupWizardAction extends AbstractAction {
  private static final Logger LOGGER = LoggerFactory.getLogger(SetupWizardAction.class);
  
  private final UiImages uiImages;
  private final ConnectedUiSchedule schedule;
  private final ConnectedUiSettings settings;
  private final ConnectedUiDefaults defaults;
  private final SetupWizardDialogFactory setupWizardDialogFactory;
  private final AccountWizardActionService accountWizardActionService;
  private final BackupWizardActionService backupWizardActionService;
  private final SetupWizardActionService setupWizardActionService;
  private final WizardUiProxyModelContext proxyModelContext;
  private final TelemetryOperations telemetry;
  
  /**
   * The string resource sets only the action's name and is not kept.
   */
  @Autowired
  SetupWizardAction(StringResource strRes, UiImages uiImages, ConnectedUiSchedule schedule, ConnectedUiSettings settings, 
            ConnectedUiDefaults defaults, SetupWizardDialogFactory setupWizardDialogFactory,
            AccountWizardActionService accountWizardActionService, 
            BackupWizardActionService backupWizardActionService,
            SetupWizardActionService setupWizardActionService,
            WizardUiProxyModelContext proxyModelContext,
            TelemetryOperations telemetry) {
    super(strRes.getString("ui.wizard.setup"));
    this.uiImages = uiImages;
    this.schedule = schedule;
    this.settings = settings;
    this.defaults = defaults;
    this.setupWizardDialogFactory = setupWizardDialogFactory;
    this.accountWizardActionService = accountWizardActionService;
    this.backupWizardActionService = backupWizardActionService;
    this.setupWizardActionService = setupWizardActionService;
    this.proxyModelContext = proxyModelContext;
    this.telemetry = telemetry;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
     LOGGER.debug("Show setup wizard");
    telemetry.trackPageView(EventName.SETUP_WIZARD.getName());
    // The event source must be an AWT Component, or the cast fails. Its window becomes the owner
    // of the dialog and is passed to the backup service calls.
    Window window = UiUtilities.getWindowAncestor((java.awt.Component)e.getSource());
    // This local shadows the defaults field; from here on, defaults is the fetched DefaultsDto.
    final DefaultsDto defaults = this.defaults.getDefaults();
    final UiSettingsTransaction settingsTransaction = settings.beginTransaction(telemetry);
    // Both transactions are begun before the model exists so the wizard's edits go into them. The
    // same two objects are handed to the backup save below.
    final UiScheduleTransaction scheduleTransaction = schedule.beginTransaction(true);
    BackupWizardModel backupWizardModel = backupWizardActionService.create(window, scheduleTransaction, settingsTransaction);
    // A null model ends the action before any dialog is shown; the transactions begun above are
    // left as they are.
    if (backupWizardModel == null) return;
    // The proxy model is passed on to the account part of the wizard.
    UiProxyModelContext.ProxyModel proxyModel = proxyModelContext.proxyModel();
    WizardContentView view = setupWizardDialogFactory.create(defaults,
                                    settingsTransaction,
                                    backupWizardModel,
                                    proxyModel);
    UiDialog wizard = new UiDialog(window, uiImages, view);
    wizard.setVisible(true);
    
    // The account summary is looked up by type among the view's data models and may be null, hence
    // the null checks.
    AccountSummaryModel accountSummaryModel = view.getDataModel(AccountSummaryModel.class);
    if (accountSummaryModel != null && accountSummaryModel.isCompleted()) {
      accountWizardActionService.save(accountSummaryModel); 
    }
    // This flag is set only by BackupWizardPageFactory's cancel and finish callbacks; it stays
    // false if neither ran.
    if (backupWizardModel.isCompleted()) {
      backupWizardActionService.save(window, scheduleTransaction, settingsTransaction);
    }
    // Kept after both saves, so the completion event is posted only after the account and backup
    // saves have run.
    if (accountSummaryModel != null && accountSummaryModel.isCompleted()) {
      setupWizardActionService.save(accountSummaryModel);
    } 
  }

}
