package com.jalvelio.ui.wizard;

import java.awt.Cursor;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * What a wizard page may do to the wizard that shows it: reach the navigation buttons and their
 * standard actions, move on, and change the cursor while it works.
 */
public interface WizardController {

    /**
     * These are the wizard's own buttons, so a page's changes to them show at once.
     */
    JButton getNextBtn();

    JButton getBackBtn();

    JButton getCancelBtn();

    /**
     * @return the wizard's own action that moves to the next page
     */
    Action getNextAction();

    /**
     * @return the wizard's own action that finishes the wizard
     */
    Action getFinishAction();

    /**
     * Leaves the current page and shows the next one.
     */
    void next();

    /**
     * Sets only the back button's enabled state.
     */
    void setBackEnabled(boolean enabled);

    /**
     * @return the cursor shown before, so the caller can restore it
     */
    Cursor setWizardCursor(Cursor cursor);
}
