/*
 * A Next-button action that validates its page before advancing. It must be installed on the
 * controller's next button, as SpSettingsPage.onEnter does.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ValidateNextAction extends AbstractAction {
    private final ValidateOnNextWizardPage page;
    /**
     * Each action instance runs the validation setup only on its first press.
     */
    private boolean isFirst = true;

    ValidateNextAction(StringResource strRes, ValidateOnNextWizardPage page) {
        super(strRes.getString("ui.wizard.next"));
        this.page = page;
        putValue(MNEMONIC_KEY, (int) strRes.getString("ui.wizard.next.mnemonic").charAt(0));
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        // On the first press, input monitoring starts and the button is enabled only if the
        // controls are currently valid. Later presses skip this and read the button's current
        // state.
        if (isFirst) {
            isFirst = false;
            page.startActiveValidation();
            this.page.getController().getNextBtn().setEnabled(page.validateControls());
        }
        // The wizard advances only while the button is enabled, so a failed first validation
        // blocks this press.
        if (page.getController().getNextBtn().isEnabled()) {
            page.getController().next();
        }
    }
}
