/*
 * Builds the Swing content of the password prompt: a password field, a warning-coloured error
 * message, and connect and cancel buttons, laid out with MigLayout. The connect button starts
 * disabled, and a key listener enables it only while the field holds at least one character. Any
 * edit to the field's document hides the error message. Connect hands the field's characters to
 * the callback's onPasswordEntered, and cancel calls onCancel. The dialog view reads getUI and
 * getDefaultButton.
 */
package com.jalvelio.ui.auth;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.AuthCredentialsCallback;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class AuthCredentialsPanel {

    private final AuthCredentialsCallback authCredentialsCallback;
    private final JPanel rootPanel;
    private final JLabel errorLabel;
    private final JButton okButton;
    private final JPasswordField passwordField;

    AuthCredentialsPanel(
            final UiStyles uiStyles, final StringResource strRes, final AuthCredentialsCallback authCredentialsCallback,
            boolean previousPasswordInvalid, PasswordFactory passwordFactory) {
        this.authCredentialsCallback = authCredentialsCallback;
        this.passwordField = passwordFactory.createPasswordField(30);
        var contentPanel = new JPanel(new MigLayout("ins 0", ""));
        this.rootPanel = new JPanel(new MigLayout("ins 10"));
        this.errorLabel = new JLabel();
        errorLabel.setForeground(uiStyles.getWarningForeground());
        errorLabel.setFont(errorLabel.getFont().deriveFont(Font.BOLD));
        errorLabel.setText(strRes.format("ui.auth.incorrect.password"));
        // The text is always set, but the label is visible at start only when the caller reports
        // that the previous password was rejected.
        errorLabel.setVisible(previousPasswordInvalid);

        // Enablement is recomputed from the field's current length on every key release. For
        // example, typing one character enables connect, and deleting it disables it again.
        // okButton is assigned further down, but it is only read when a key event fires, which is
        // after construction.
        var listener = new KeyAdapter() {
            @Override
            public void keyReleased(final KeyEvent e) {
                boolean ready = passwordField.getPassword().length > 0;
                okButton.setEnabled(ready);
            }

        };
        passwordField.addKeyListener(listener);
        // insertUpdate and removeUpdate both delegate to changedUpdate, so typing, deleting or an
        // attribute change all hide the error message as soon as the user edits the password.
        DocumentListener onChange = new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(final DocumentEvent de) {
                errorLabel.setVisible(false);
            }
        };
        passwordField.getDocument().addDocumentListener(onChange);

        okButton = new JButton(strRes.format("ui.auth.connect"));
        okButton.addActionListener(e -> onOkExecuted());
        // Disabled at start; only the key listener above enables it.
        okButton.setEnabled(false);

        JButton cancelButton = new JButton(strRes.format("ui.cancel"));
        cancelButton.addActionListener(e -> cancel());
        cancelButton.setEnabled(true);

        // The push gap sits before the two columns so the buttons are placed to the right, and the
        // shared sg size group gives both buttons the same width.
        final JPanel buttonPanel = new JPanel(new MigLayout("ins 0 10 0 0", "push[sg][sg]"));
        buttonPanel.add(okButton, "growx");
        buttonPanel.add(cancelButton, "growx");

        contentPanel.add(new JLabel(strRes.format("ui.auth.password")), "gaptop 10, gapright 10");
        // span and wrap end the first row after the field, so the error label and the button panel
        // below each take a row of their own.
        contentPanel.add(passwordField, "al right, gaptop 10, span, wrap");
        contentPanel.add(errorLabel, "al center, gaptop 5, gapbottom 5, span");
        contentPanel.add(buttonPanel, "al center, span");

        rootPanel.add(contentPanel, BorderLayout.CENTER);
    }

    private void cancel() {
        authCredentialsCallback.onCancel();
    }

    private void onOkExecuted() {
        // The password goes to the callback as the char array from JPasswordField.getPassword, not
        // as a String.
        authCredentialsCallback.onPasswordEntered(passwordField.getPassword());
    }

    public JPanel getUI() {
        return rootPanel;
    }

    /**
     * The view passes this button to the dialog as its default button.
     */
    JButton getDefaultButton() {
        return okButton;
    }
}
