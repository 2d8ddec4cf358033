/*
 * Hands out the account details page through the caching supplier, but before returning a cached
 * page it compares the reconnect mode that page was built with against the current selection and
 * clears the cache on a mismatch, so a fresh page and model are built.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.wizard.WizardPage;

import java.util.function.Supplier;

class AccountDetailsWizardPageSupplier extends CachingWizardPageSupplier {
    private final Supplier<AccountConnectionSettingsModel> typeModelSupplier;

    AccountDetailsWizardPageSupplier(AccountDetailsPage.Creator factory,
            Supplier<AccountConnectionSettingsModel> typeModelSupplier) {
        super(factory);
        this.typeModelSupplier = typeModelSupplier;
    }

    @Override
    public WizardPage getPage() {
        AccountConnectionSettingsModel typeModel = typeModelSupplier.get();
        boolean reconnectModeSelected = typeModel.isReconnect();
        getPageIfExists().ifPresent(
                page -> clearPageCacheIfModeChanges((AccountDetailsPage) page, reconnectModeSelected));
        return super.getPage();
    }

    private void clearPageCacheIfModeChanges(AccountDetailsPage wizardPage,
            boolean reconnectModeSelected) {
        // Reading the mode through getData also copies the page's field values into its model.
        if (reconnectModeSelected != wizardPage.getData().isReconnectMode()) {
            super.clearCache();
        }
    }

}
