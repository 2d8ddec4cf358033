/*
 * Asks the user in a modal dialog whether to restore and restart, restore only, or cancel. It
 * records the answer for the caller to read after the dialog closes. Each button, the Escape key
 * and the window close button set the choice and hide the dialog. getChoice throws
 * IllegalStateException if it is read before any of these has happened.
 */
package com.jalvelio.ui.systemstate;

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
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

class SystemStateUiRestoreSetupDialog extends JDialog {

    enum Choice {
        RESTORE_RESTART, RESTORE_ONLY, CANCEL
    }

    /**
     * Null until the user acts; if several actions occur, the last one wins.
     */
    private Choice choice;

    SystemStateUiRestoreSetupDialog(Frame owner, StringResource strRes) {
        // Modal, so the caller's setVisible(true) returns only after close hides the dialog.
        super(owner, true);

        setTitle(strRes.getString("ui.systemstate.restore.writers"));

        JButton restoreRestart = new JButton(strRes.getString("ui.systemstate.restore.and.restart"));
        restoreRestart.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                restoreRestart();
            }
        });

        JButton restoreOnly = new JButton(strRes.getString("ui.systemstate.restore.only"));
        restoreOnly.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                restoreOnly();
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
        buttons.add(restoreRestart);
        buttons.add(restoreOnly);
        buttons.add(cancelButton);

        // Uses 25-pixel insets around a single filling column; the message label grows to fill it
        // and the buttons sit along the bottom edge.
        JPanel contentPane = new JPanel(new MigLayout("ins 25, fill", "[fill]"));
        contentPane.add(new JLabel(strRes.getString("ui.systemstate.restore.requires.restart"), SwingConstants.LEADING), "grow");
        contentPane.add(buttons, "south");
        // Escape anywhere in the dialog counts as cancel.
        contentPane.registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Default closing is turned off so the window listener below can record CANCEL before
        // hiding; otherwise the dialog could close with choice still null and getChoice would
        // throw.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setContentPane(contentPane);
        pack();
        setLocationRelativeTo(owner);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
    }

    Choice getChoice() {
        Preconditions.checkState(choice != null);

        return choice;
    }

    private void restoreRestart() {
        choice = Choice.RESTORE_RESTART;
        close();
    }

    private void restoreOnly() {
        choice = Choice.RESTORE_ONLY;
        close();
    }

    private void cancel() {
        choice = Choice.CANCEL;
        close();
    }

    /**
     * Only hides the dialog, which ends the modal wait in the caller.
     */
    private void close() {
        setVisible(false);
    }
}
