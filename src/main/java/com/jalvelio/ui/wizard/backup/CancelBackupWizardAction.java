/*
 * Wraps a wizard's default cancel action behind an OK/Cancel warning prompt; the action's label
 * and mnemonic come from string resources.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class CancelBackupWizardAction extends AbstractAction {
  private final StringResource strRes;
  private final Component parent;
  private final Action action;
  
  public CancelBackupWizardAction(StringResource strRes, Component parent, Action action) {
    super(strRes.getString("ui.wizard.cancel"));
    this.strRes = strRes;
    this.parent = parent;
    this.action = action;
    // The mnemonic is the first character of the resource text, stored as its int code.
    putValue(Action.MNEMONIC_KEY, (int)strRes.getString("ui.wizard.cancel.mnemonic").charAt(0));
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    int choice = JOptionPane.showConfirmDialog(parent, strRes.getString("ui.wizard.cancel.are.you.sure"),
                                               strRes.getString("ui.wizard.incomplete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    // Choosing Cancel or closing the prompt returns here, so the wrapped action runs only on OK.
    if (choice != JOptionPane.OK_OPTION){
      return;
    }

    action.actionPerformed(e);
  }
}
