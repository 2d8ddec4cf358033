/*
 * Builds the setup wizard view from two sub-factories. An account page factory and a backup page
 * factory, bound to the same settings transaction, are combined by SetupPageFactory. It serves
 * account pages first, then backup pages, then a result page. The generic wizard dialog factory
 * then creates the view with the setup title and the shared wizard style.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardDialogFactory;
import com.jalvelio.ui.wizard.account.AccountWizardPageFactory;
import com.jalvelio.ui.wizard.account.AccountWizardStepsFactory;
import com.jalvelio.ui.wizard.backup.BackupWizardModel;
import com.jalvelio.ui.wizard.backup.BackupWizardPageFactory;
import com.jalvelio.ui.wizard.backup.BackupWizardStepsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Builds a setup dialog from an account (login) and a backup specific part
 * using a factory of their own respectively.
 * 
 */
@Component
public class SetupWizardDialogFactory {
  private final StringResource strRes;
  private final AccountSetting accountSetting;
  private final WizardDialogFactory wizardDialogFactory;
  private final UiStyles uiStyles;
  private final AccountWizardStepsFactory accountWizardStepsFactory;
  private final BackupWizardStepsFactory backupWizardStepsFactory;
  
  @Autowired
  public SetupWizardDialogFactory(StringResource strRes, AccountSetting accountSetting,
                                  WizardDialogFactory wizardDialogFactory, UiStyles uiStyles,
                                  AccountWizardStepsFactory accountWizardStepsFactory,
                                  BackupWizardStepsFactory backupWizardStepsFactory) {
    this.strRes = strRes;
    this.accountSetting = accountSetting;
    this.wizardDialogFactory = wizardDialogFactory;
    this.uiStyles = uiStyles;
    this.accountWizardStepsFactory = accountWizardStepsFactory;
    this.backupWizardStepsFactory = backupWizardStepsFactory;
  }
  
  /**
   * Each call builds a new pair of page factories and their pages, so each opening of the wizard
   * starts with fresh pages.
   */
  public WizardContentView create(DefaultsDto defaults, UiSettingsTransaction transaction, BackupWizardModel model, UiProxyModelContext.ProxyModel proxyModel) {
    // Both page factories receive the same transaction object, so account and backup pages write
    // into one shared set of pending settings.
    final AccountWizardPageFactory accountPageFactory = accountWizardStepsFactory.create(false, defaults, transaction, proxyModel);
    // The backup model passed in is the one SetupWizardAction checks afterwards, so completion
    // recorded by this page factory reaches the caller.
    final BackupWizardPageFactory backupPageFactory = backupWizardStepsFactory.create(model, transaction);
    // The account setting is only passed on to the account cancel action that SetupPageFactory
    // builds for paths still within the account pages.
    SetupPageFactory pageFactory = new SetupPageFactory(strRes, accountPageFactory, backupPageFactory, accountSetting); 
    return wizardDialogFactory.createWizard(UiText.resource("ui.wizard.setup"), uiStyles.getWizard(), pageFactory);
  }
  
}
