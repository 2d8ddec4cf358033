/*
 * Event payload holding the account summary model of a completed setup; only this package can
 * create it.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.ui.wizard.account.AccountSummaryModel;

public class SetupWizardCompletedEvent
{
  private AccountSummaryModel model;
  
  SetupWizardCompletedEvent(AccountSummaryModel model) {
    this.model = model;
  }
  
  public AccountSummaryModel getModel() {
    return model;
  }
}
