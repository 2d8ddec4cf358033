/*
 * Asks the user a yes/no question in a modal dialog before running a command, so a button or menu
 * item can guard a destructive action behind confirmation.
 */
package com.jalvelio.ui.throttle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

class ConfirmAction implements ActionListener
{
    private final JComponent   parent;
    private final String       msg;
    private final String       title;
    private final Runnable command;

    ConfirmAction(JComponent parent, String msg, String title, Runnable command)
    {
        this.parent = parent;
        this.msg = msg;
        // A null title falls back to the look and feel's default option pane title.
        this.title = title == null ? UIManager.getString("OptionPane.titleText") : title;
        this.command = command;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The command runs only on Yes; choosing No or closing the dialog does nothing.
        if (JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            command.run();
        }
    }
}
