/*
 * The page operations that ValidateNextAction needs: start monitoring, validate, and reach the
 * controller.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.wizard.WizardController;

interface ValidateOnNextWizardPage {
    void startActiveValidation();
    boolean validateControls();
    WizardController getController();
}
