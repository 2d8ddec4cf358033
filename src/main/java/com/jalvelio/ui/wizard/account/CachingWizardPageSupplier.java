/*
 * Creates its page on the first getPage call and returns that same instance afterwards, while
 * getPageIfExists reports the page without creating it.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.wizard.WizardPage;

import java.util.Optional;

class CachingWizardPageSupplier implements WizardPageSupplier {
  private final WizardPageCreator factory;
  private WizardPage page;

  CachingWizardPageSupplier(WizardPageCreator factory) {
    this.factory = factory;
  }

  @Override
  public Optional<WizardPage> getPageIfExists() {
    // empty if not yet retrieved
    return Optional.ofNullable(page);
  }

  @Override
  public WizardPage getPage() {
    if(page == null) {
      page = factory.createWizardPage();
    }
    return page;
  }

  @Override
  public boolean pageNeedsProgress() {
    return factory.pageNeedsProgress();
  }
  /**
   * After clearing, getPageIfExists is empty and the next getPage builds a new page.
   */
  protected void clearCache() {
    page = null;
  }
}
