/*
 * Shows a modal confirmation warning that the mailbox databases selected for restore will be
 * overwritten, and records the user's answer. The Overwrite button maps to OK, while the Cancel
 * button, the Escape key and closing the window all map to CANCEL. Each path stores the choice and
 * then hides the dialog. Because the dialog is modal, the caller blocks in setVisible(true) until
 * it is hidden, and can then read getChoice.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

class ExchangeUiRestoreSetupDialog extends JDialog {

  enum Choice {
    OK,
    CANCEL
  };

  /**
   * Stays null until one of the four actions runs, and getChoice throws IllegalStateException
   * before then.
   */
  private Choice choice;

  ExchangeUiRestoreSetupDialog(Frame owner, StringResource strRes) {
    // The true argument makes the dialog modal to its owner frame.
    super(owner, true);

    setTitle(strRes.getString("ui.restore.mailbox.databases"));

    JButton overwriteButton = new JButton(strRes.getString("ui.overwrite"));

    overwriteButton.addActionListener(
        new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            ok();
          }
        });

    JButton cancelButton = new JButton(strRes.getString("ui.cancel"));

    cancelButton.addActionListener(
        new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            cancel();
          }
        });

    JPanel buttons = new JPanel();

    buttons.add(overwriteButton);
    buttons.add(cancelButton);

    // Uses 10-pixel insets and a filling layout. The warning label grows to take the space and the
    // button row is docked at the bottom.
    JPanel contentPane = new JPanel(new MigLayout("ins 10, fill", "[fill]"));

    contentPane
        .add(
            new JLabel(
                strRes.getString(
                    "ui.mailbox.databases.selected.for.restore.will.be.overwritten"),
                UIManager.getIcon("OptionPane.warningIcon"),
                SwingConstants.LEADING),
            "grow");

    contentPane.add(buttons, "south");

    // Escape cancels while focus is anywhere inside the content pane, not only on a button.
    contentPane.registerKeyboardAction(
        e -> cancel(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // With DO_NOTHING_ON_CLOSE, closing from the window frame goes through the listener below and
    // records CANCEL, instead of hiding the dialog with no choice set.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setContentPane(contentPane);
    pack();
    setLocationRelativeTo(owner);

    addWindowListener(
        new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            cancel();
          }
        });
  }

  Choice getChoice() {
    Preconditions.checkState(choice != null);
    return choice;
  }

  private void ok() {
    choice = Choice.OK;
    close();
  }

  private void cancel() {
    choice = Choice.CANCEL;
    close();
  }

  private void close() {
    // Hides the dialog without disposing it, which releases the modal wait while keeping the
    // object available for getChoice.
    setVisible(false);
  }

}
