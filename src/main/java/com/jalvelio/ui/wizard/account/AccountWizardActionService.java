/*
 * Turns a finished account wizard into an AccountWizardCompletedEvent posted on a Guava EventBus,
 * so subscribers act on the summary model.
 */
package com.jalvelio.ui.wizard.account;

import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountWizardActionService {

    private final EventBus eventBus;

    @Autowired
    public AccountWizardActionService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void save(AccountSummaryModel model) {
        eventBus.post(new AccountWizardCompletedEvent(model));
    }
}
