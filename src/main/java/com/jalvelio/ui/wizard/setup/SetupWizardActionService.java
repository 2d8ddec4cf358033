/*
 * Posts a SetupWizardCompletedEvent carrying the account summary on the shared Guava event bus,
 * where subscribers registered on that bus receive it.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.ui.wizard.account.AccountSummaryModel;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component 
//Publishes the completion of the setup wizard on the event bus.
public class SetupWizardActionService {
  private final EventBus eventBus;
  
  @Autowired
  public SetupWizardActionService(EventBus eventBus) {
    this.eventBus = eventBus;
  }
  
  public void save(AccountSummaryModel model) {
    eventBus.post(new SetupWizardCompletedEvent(model));
  }
}
