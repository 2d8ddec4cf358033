package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.wizard.WizardPage;

import java.util.Optional;

/**
 * An abstraction that determines if and how a WizardPage is created.
 */
interface WizardPageSupplier {
    Optional<WizardPage> getPageIfExists();
    WizardPage getPage();
    boolean pageNeedsProgress();
}
