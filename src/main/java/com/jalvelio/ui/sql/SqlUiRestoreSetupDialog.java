/*
 * A modal confirmation dialog that warns the selected databases will be overwritten and offers
 * Overwrite and Cancel. Each way of closing it sets the choice before hiding it: Overwrite sets
 * OK, while Cancel, Escape and the window close button set CANCEL. Because it is modal, a caller's
 * setVisible(true) blocks until one of these paths hides it, and the caller then reads getChoice.
 */
package com.jalvelio.ui.sql;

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

class SqlUiRestoreSetupDialog extends JDialog
{
    enum Choice
    {
        OK,
        CANCEL
    }

    /**
     * Null until a button, Escape or a window close sets it; getChoice throws
     * IllegalStateException before then.
     */
    private Choice choice;

    SqlUiRestoreSetupDialog(Frame owner, StringResource strRes)
    {
        super(owner, true);

        setTitle(strRes.getString("ui.restore.databases"));

        JButton overwriteButton = new JButton(strRes.getString("ui.overwrite"));
        overwriteButton.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ok();
            }
        });

        JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
        cancelButton.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });

        JPanel buttons = new JPanel();
        buttons.add(overwriteButton);
        buttons.add(cancelButton);

        JPanel contentPane = new JPanel(new MigLayout("ins 10, fill", "[fill]"));
        contentPane.add(new JLabel(strRes.getString("ui.databases.selected.for.restore.will.be.overwritten"),
                UIManager.getIcon("OptionPane.warningIcon"), SwingConstants.LEADING), "grow");
        contentPane.add(buttons, "south");

        // Escape calls cancel whenever focus is anywhere inside the content pane.
        contentPane.registerKeyboardAction(e -> cancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // The close button does nothing by itself; the window listener below sends it to cancel,
        // so the choice is always set before the dialog hides.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setContentPane(contentPane);
        // pack runs before setLocationRelativeTo so the dialog is centred using its final size.
        pack();
        setLocationRelativeTo(owner);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                cancel();
            }
        });
    }

    Choice getChoice()
    {
        Preconditions.checkState(choice != null);

        return choice;
    }

    private void ok()
    {
        choice = Choice.OK;
        close();
    }

    private void cancel()
    {
        choice = Choice.CANCEL;
        close();
    }

    private void close()
    {
        // The dialog is only hidden, so the caller can still read choice afterwards.
        setVisible(false);
    }
}
