/*
 * Assembles the account wizard's content view. It takes the wizard style from UiStyles and has
 * AccountWizardStepsFactory build the page factory from the settings transaction, the defaults and
 * the proxy model. It then passes the style and the page factory to WizardDialogFactory under the
 * ui.wizard.account title.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardDialogFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountWizardDialogFactory {
    private final WizardDialogFactory wizardViewFactory;
    private final UiStyles uiStyles;
    private final AccountWizardStepsFactory accountWizardStepsFactory;

    @Autowired
    public AccountWizardDialogFactory(WizardDialogFactory wizardViewFactory, UiStyles uiStyles, AccountWizardStepsFactory accountWizardStepsFactory) {
        this.wizardViewFactory = wizardViewFactory;
        this.uiStyles = uiStyles;
        this.accountWizardStepsFactory = accountWizardStepsFactory;
    }

    public WizardContentView create(UiSettingsTransaction transaction, DefaultsDto defaults, UiProxyModelContext.ProxyModel proxyModel) {
        final UiStyles.WizardStyle style = uiStyles.getWizard();
        // The true flag is passed through as is. In this method the transaction, defaults and
        // proxy model reach the wizard only through this page factory.
        AccountWizardPageFactory pageFactory = accountWizardStepsFactory.create(true, defaults, transaction, proxyModel);
        return wizardViewFactory.createWizard(UiText.resource("ui.wizard.account"), style, pageFactory);
    }
}
