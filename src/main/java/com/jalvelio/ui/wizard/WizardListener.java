package com.jalvelio.ui.wizard;

import java.util.List;

/**
 * Told when the wizard moves to another page and when it ends.
 */
public interface WizardListener {

    /**
     * @param newPage the page now shown
     * @param path all pages that led to it, the new page included
     */
    void onPageChanged(WizardPage newPage, List<WizardPage> path);

    /**
     * Gets the pages in the path when the wizard finished.
     */
    void onFinished(List<WizardPage> path);

    /**
     * Gets the pages in the path when the wizard was cancelled.
     */
    void onCanceled(List<WizardPage> path);
}
