package com.jalvelio.ui.wizard;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Supplies the pages of a wizard one at a time, from the pages the user has gone through so far.
 */
public interface PageFactory {

    /**
     * @param path the pages shown so far, in order; do not modify
     * @return the page that follows the last one of the path
     */
    WizardPage createNextPage(List<WizardPage> path);

    /**
     * @param path the pages shown so far, the current one last
     * @return true if the current page is the last one, so Next finishes the wizard
     */
    boolean isLastPage(List<WizardPage> path);

    /**
     * @return the number of pages that show in the wizard's progress
     */
    int getPageCount();

    /**
     * @param parent component to place any confirmation over
     * @param defaultAction the wizard's own cancel action, which ends the wizard
     * @param path the pages shown so far
     * @return the action of the cancel button while the last page of the path is shown
     */
    Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path);

    /**
     * Receives the pages shown up to the cancel.
     */
    void canceled(List<WizardPage> path);

    /**
     * Receives the pages shown, once Next is pressed on the last page.
     */
    void finished(List<WizardPage> path);
}
