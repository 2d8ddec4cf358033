/*
 * A modal overwrite warning with Overwrite and Cancel buttons that records how it was closed.
 * Overwrite sets OK, while Cancel, Escape and the window close button all set CANCEL. Each path
 * only hides the dialog, so the caller reads getChoice after setVisible(true) returns.
 */
package com.jalvelio.ui.hyperv;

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

import net.miginfocom.swing.MigLayout;

/**
 * A modal warning dialog, shown before restoring Hyper-V components through the GUI, warning 
 * that the selected components belonging to the backup will overwrite the existing Hyper-V
 * components on the destination server once restored.
 * 
 */
class HyperVUiRestoreSetupDialog extends JDialog {

  enum Choice {OK, CANCEL}

  /**
   * Null until one of the close paths sets it; getChoice throws IllegalStateException while it is
   * null.
   */
  private Choice choice;

  HyperVUiRestoreSetupDialog(Frame owner, StringResource strRes) {
    // The dialog is modal, so setVisible(true) blocks the caller until close hides it.
    super(owner, true);
    setTitle(strRes.getString("ui.hyperv.restore.components"));

    JButton overwriteButton = new JButton(strRes.getString("ui.overwrite"));
    overwriteButton.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ok();
      }
    });
    JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
    cancelButton.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        cancel();
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(overwriteButton);
    buttons.add(cancelButton);

    JPanel contentPane = new JPanel(new MigLayout("ins 10, fill", "[fill]"));
    contentPane.add(
        new JLabel(
            strRes.getString("ui.hyperv.components.selected.for.restore.will.be.overwritten"),
            UIManager.getIcon("OptionPane.warningIcon"),
            SwingConstants.LEADING),
        "grow");
    contentPane.add(buttons, "south");
    
    // Escape cancels while focus is anywhere inside the content pane.
    contentPane.registerKeyboardAction(
        e -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    // Closing from the window frame is left to the listener below, which records CANCEL before
    // hiding, so getChoice has a value after such a close.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setContentPane(contentPane);
    // Packing before positioning fixes the final size, so centering on the owner uses the real
    // dimensions.
    pack();
    setLocationRelativeTo(owner);
    
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancel();
      }
    });
  }

  public Choice getChoice() {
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
    // Hides the dialog without disposing it, so the recorded choice can still be read afterwards.
    this.setVisible(false);
  }
}
