package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.wizard.WizardPage;

import java.util.Optional;

/** a WizardPageSupplier that simply calls its WizardPageCreator's createWizardPage()
 * method each time this getPage is called
 */
class RecreatingWizardPageSupplier implements WizardPageSupplier {
    private final WizardPageCreator creator;
    /**
     * Holds the most recently created page, or null if getPage() has not been called yet.
     */
    private WizardPage page;
    RecreatingWizardPageSupplier(WizardPageCreator factory) {
        this.creator = factory;
    }
    @Override
    public Optional<WizardPage> getPageIfExists() {
        return Optional.ofNullable(page);
    }

    @Override
    public WizardPage getPage() {
        // Each call builds a new page and replaces the one held before.
        page = creator.createWizardPage();
        return page;
    }

    @Override
    public boolean pageNeedsProgress() {
        return creator.pageNeedsProgress();
    }
}
