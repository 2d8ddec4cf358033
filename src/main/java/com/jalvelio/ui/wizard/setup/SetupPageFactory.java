package com.jalvelio.ui.wizard.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.wizard.PageFactory;
import com.jalvelio.ui.wizard.WizardPage;
import com.jalvelio.ui.wizard.account.AccountWizardPageFactory;
import com.jalvelio.ui.wizard.account.CancelAccountWizardAction;
import com.jalvelio.ui.wizard.backup.BackupWizardPageFactory;
import com.jalvelio.ui.wizard.backup.CancelBackupWizardAction;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/** Builds a setup wizard page factory from an account (login) wizard and a 
 * backup specific wizard. 
 * 
 */
public class SetupPageFactory implements PageFactory {
  private final StringResource strRes;
  private final AccountWizardPageFactory accountPageFactory;
  private final BackupWizardPageFactory backupPageFactory;
  private final AccountSetting accountSetting;
  
  /**
   * @param strRes String Resource used for the texts of the pages and cancel actions.
   * @param accountPageFactory The factory that builds the pages for the account (login) part of the workflow.
   * @param backupPageFactory The factory that builds the pages for the backup specific part of the workflow.
   * @param accountSetting The current account setting.
   */
  SetupPageFactory(StringResource strRes, AccountWizardPageFactory accountPageFactory, BackupWizardPageFactory backupPageFactory, AccountSetting accountSetting) {
    this.strRes = strRes;
    this.accountPageFactory = accountPageFactory;
    this.backupPageFactory = backupPageFactory;
    this.accountSetting = accountSetting;
  }
  
  @Override
  public boolean isLastPage(List<WizardPage> path) {
    // Pages beyond the account and backup counts are the result page, so this is true only once
    // the path is longer than their sum.
    return (path.size() > getPageCount());
  }

  @Override
  public int getPageCount() {
    return accountPageFactory.getPageCount() + backupPageFactory.getPageCount();
  }

  @Override
  public WizardPage createNextPage(List<WizardPage> path) {
    // Account pages come first; e.g. with 2 account and 2 backup pages, path sizes 0-1 go to the
    // account factory, 2-3 to the backup factory, and 4 gets the result page.
    if (path.size() < accountPageFactory.getPageCount()) {
      return accountPageFactory.createNextPage(path);
    } else if (path.size() < getPageCount()) {
      // The backup factory indexes by its own path, so the account pages are cut off the front.
      List<WizardPage> backupWizardPages = path.subList(accountPageFactory.getPageCount(), path.size());
      return backupPageFactory.createNextPage(backupWizardPages);
    } else {
      return new SetupResultPage(strRes);   
    }
  }

  @Override 
  public Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path) {
    // On the result page nothing is left to confirm, so the plain default action is used.
    if (isLastPage(path)) {
      return defaultAction;
    } else if (path.size() <= accountPageFactory.getPageCount()) {
      return new CancelAccountWizardAction(strRes, parent, defaultAction, accountSetting);
    } else {
      return new CancelBackupWizardAction(strRes, parent, defaultAction);
    }
  }

  @Override
  public void canceled(List<WizardPage> path) {
    // Both factories get the whole path; each completion check looks for its own pages in it.
    accountPageFactory.canceled(path);
    backupPageFactory.canceled(path);
  }

  @Override
  public void finished(List<WizardPage> path) {
    accountPageFactory.finished(path);
    backupPageFactory.finished(path);
  }
}
