/*
 * Builds a wizard page. By default it reports that the page needs progress.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.wizard.WizardPage;

interface WizardPageCreator {
    WizardPage createWizardPage();

    default boolean pageNeedsProgress() {
        return true;
    }
}
