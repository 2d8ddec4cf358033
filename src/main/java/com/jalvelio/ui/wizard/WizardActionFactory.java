package com.jalvelio.ui.wizard;

import com.jalvelio.common.StringResource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the wizard's navigation actions with their localised text and mnemonic; each runs the
 * given step of the wizard.
 */
@Component
public class WizardActionFactory {

    private final StringResource strRes;

    @Autowired
    public WizardActionFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    public Action createNextAction(Runnable next) {
        return create("ui.wizard.next", next);
    }

    public Action createBackAction(Runnable back) {
        return create("ui.wizard.back", back);
    }

    public Action createFinishAction(Runnable finish) {
        return create("ui.wizard.finish", finish);
    }

    public Action createCancelAction(Runnable cancel) {
        return create("ui.wizard.cancel", cancel);
    }

    /**
     * The mnemonic is the first character of the key's ".mnemonic" resource.
     */
    private Action create(String key, Runnable step) {
        // The localised text for the key becomes the action's name, which a button shows once the
        // action is set on it.
        Action action = new AbstractAction(strRes.getString(key)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                step.run();
            }
        };
        // A null or empty mnemonic resource leaves the action without a mnemonic; otherwise the
        // character is stored as its int code.
        String mnemonic = strRes.getString(key + ".mnemonic");
        if (mnemonic != null && !mnemonic.isEmpty()) {
            action.putValue(Action.MNEMONIC_KEY, (int) mnemonic.charAt(0));
        }
        return action;
    }
}
