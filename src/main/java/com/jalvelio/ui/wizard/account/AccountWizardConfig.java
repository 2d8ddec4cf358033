/*
 * Registers the create and reconnect progress-page attachers as Spring beans, each obtained from
 * AccountTaskProgressPageControllerFactory, so components can inject them by their distinct
 * interface types.
 */
package com.jalvelio.ui.wizard.account;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AccountWizardConfig {
    @Bean
    CreateAccountRequestControlAttacher createCreateAccountTaskProgressPageControlAttacher(AccountTaskProgressPageControllerFactory controlAttacherFactory) {
        return controlAttacherFactory.createCreateAccountRequestControlAttacher();
    }

    @Bean
    ReconnectAccountRequestControlAttacher createReconnectAccountTaskProgressPageControlAttacher(AccountTaskProgressPageControllerFactory controlAttacherFactory) {
        return controlAttacherFactory.createReconnectAccountControlAttacher();
    }
}
