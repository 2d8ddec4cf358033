/*
 * Carries the finished wizard's AccountSummaryModel to EventBus subscribers; only this package can
 * create one.
 */
package com.jalvelio.ui.wizard.account;

public class AccountWizardCompletedEvent {
    private AccountSummaryModel model;

    AccountWizardCompletedEvent(AccountSummaryModel model) {
        this.model = model;
    }

    public AccountSummaryModel getModel() {
        return model;
    }
}
