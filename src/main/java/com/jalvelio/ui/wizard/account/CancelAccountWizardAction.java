/*
 * Asks the user to confirm leaving the account wizard, with a warning text that depends on whether
 * the account is already connected, and runs the given action only on OK.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.settings.AccountSetting;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class CancelAccountWizardAction extends AbstractAction {

  private final StringResource strRes;
  private final Component parent;
  private final Action action; // performed when the cancel is confirmed
  private final AccountSetting accountSetting;

  public CancelAccountWizardAction(StringResource strRes, Component parent, Action action, AccountSetting accountSetting) {
    super(strRes.getString("ui.wizard.cancel"));
    this.strRes = strRes;
    this.parent = parent;
    this.action = action;
    this.accountSetting = accountSetting;
    // The mnemonic is the first character of the localized mnemonic string.
    putValue(MNEMONIC_KEY, (int) strRes.getString("ui.wizard.cancel.mnemonic").charAt(0));
  }
 
  @Override
  public void actionPerformed(ActionEvent e) {
    int choice;
    if(!accountSetting.isConnected()) {
      choice = JOptionPane.showConfirmDialog(parent, 
              strRes.getString("ui.wizard.incomplete.disconnected"),
              strRes.getString("ui.wizard.incomplete"), 
              JOptionPane.OK_CANCEL_OPTION, 
              JOptionPane.WARNING_MESSAGE);
    } else {
      choice = JOptionPane.showConfirmDialog(parent, 
              strRes.getString("ui.wizard.incomplete.connected"),
              strRes.getString("ui.wizard.incomplete"), 
              JOptionPane.OK_CANCEL_OPTION, 
              JOptionPane.WARNING_MESSAGE);
    }
    // Cancel, closing the dialog or any other choice does nothing.
    if(choice == JOptionPane.OK_OPTION) {
      action.actionPerformed(e);
    } // ignore otherwise
  }
}
