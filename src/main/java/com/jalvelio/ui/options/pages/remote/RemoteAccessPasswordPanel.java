/*
 * Change-password form with a new-password field, a confirmation field, an error line and OK and
 * Cancel buttons, all built in the constructor and exposed through getUI. The panel reports
 * results only by posting on the event bus. OK runs validate and, if it passes, posts a
 * RemoteAccessPasswordOkEvent carrying the password; Cancel posts a RemoteAccessPasswordStopEvent.
 * A key listener keeps OK disabled until both fields hold text, and a document listener hides the
 * error line on any edit.
 */
package com.jalvelio.ui.options.pages.remote;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAccessPasswordPanel {

    private final JPanel rootPanel;
    private final JPasswordField passwordField;
    private final JPasswordField confirmationPasswordField;
    private final JLabel errorLabel;
    private final StringResource strRes;
    private final JButton okButton;
    private final JPanel contentPanel;
    private final JPanel buttonPanel;
    private final UiInfoPanel busyPanel;
    private final JPanel statusPanel;
    private static final Logger log = LoggerFactory.getLogger(RemoteAccessPasswordPanel.class);
    private final EventBus eventBus;

    RemoteAccessPasswordPanel(StringResource strRes, UiStyles uiStyles, UiImages uiImages, EventBus eventBus, PasswordFactory passwordFactory) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        passwordField = passwordFactory.createPasswordField(25);
        confirmationPasswordField = passwordFactory.createPasswordField(25);
        errorLabel = new JLabel("Error");
        errorLabel.setForeground(uiStyles.getWarningForeground());
        errorLabel.setFont(errorLabel.getFont().deriveFont(Font.BOLD));
        errorLabel.setVisible(false);
        busyPanel = new UiInfoPanel(strRes, uiImages);
        // The busy panel is created hidden, and setErrorLabel hides it again whenever an error is
        // shown.
        busyPanel.showLoading(UiText.resource(""));
        busyPanel.setVisible(false);
        contentPanel = new JPanel(new MigLayout("ins 0", ""));
        rootPanel = new JPanel(new MigLayout("ins 10"));

        // Runs on key release, so the check sees the text after the keystroke. OK is enabled only
        // when both fields are non-empty: typing one character into each enables it, and deleting
        // either back to empty disables it again.
        KeyListener listener = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                boolean ready = passwordField.getPassword().length > 0
                        && confirmationPasswordField.getPassword().length > 0;
                // okButton is assigned further down; the listener reads it only when a key is
                // released, which happens after construction.
                okButton.setEnabled(ready);
            }
        };
        passwordField.addKeyListener(listener);
        confirmationPasswordField.addKeyListener(listener);
        okButton = new JButton(strRes.getString("ui.gui.password.ok"));
        okButton.addActionListener((e) -> onOkExecuted());
        // Starts disabled because both fields start empty.
        okButton.setEnabled(false);
        JButton cancelButton = new JButton(strRes.getString("ui.gui.password.cancel"));
        cancelButton.addActionListener((e) -> cancel());
        cancelButton.setEnabled(true);
        buttonPanel = new JPanel(new MigLayout("ins 0 10 0 0", "push[sg][sg]"));
        buttonPanel.add(okButton, "growx");
        buttonPanel.add(cancelButton, "growx");
        statusPanel = new JPanel(new MigLayout("ins 0, fill"));
        statusPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        statusPanel.add(errorLabel, "al center, span");
        // Two columns: the labels share a size group, and the fields get a fixed 125pt column.
        final JPanel pane = new JPanel(new MigLayout("", "[sg][125pt]"));
        pane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(" " + strRes.getString("remote.access.change.password") + " "),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        pane.add(new JLabel(strRes.getString("remote.access.new.password")), "gaptop 10");
        pane.add(passwordField, "wrap");
        pane.add(new JLabel(strRes.getString("remote.access.conform.new.password")), "");
        pane.add(confirmationPasswordField, "wrap");
        pane.add(statusPanel, "al right, span");
        contentPanel.add(pane);
        contentPanel.add(buttonPanel, "newline, al center");
        rootPanel.add(contentPanel, "Center");

        // Insert and remove go to changedUpdate, so any edit in either field hides an old error.
        DocumentListener onChange = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // ensure the error label is hidden when the user starts typing again
                errorLabel.setVisible(false);
            }
        };
        passwordField.getDocument().addDocumentListener(onChange);
        confirmationPasswordField.getDocument().addDocumentListener(onChange);

    }

    JPanel getUI() {
        return rootPanel;
    }

    private void cancel() {
        eventBus.post(new RemoteAccessPasswordStopEvent());
    }

    private void onOkExecuted() {
        log.debug("OK executed.");
        // If validation fails, the error stays on screen and nothing is posted.
        if (validate()) {
            eventBus.post(new RemoteAccessPasswordOkEvent(new String(passwordField.getPassword())));
        }
    }

    /**
     * Checks the rules in order and stops at the first failure, showing its message: password
     * empty, confirmation empty, mismatch, shorter than 4, longer than 255. Mismatch is checked
     * before length, so "abc" in both fields fails only the 4-character minimum, while "abcd" and
     * "abce" fail the match. Focus returns to the field at fault only for the first three rules.
     */
    public boolean validate() {

        String password = new String(passwordField.getPassword());
        if (Strings.isNullOrEmpty(password)) {
            setErrorLabel(strRes.getString("ui.gui.password.empty"));
            passwordField.requestFocus();
            return false;
        }
        String confirmationPassword = new String(confirmationPasswordField.getPassword());
        if (Strings.isNullOrEmpty(confirmationPassword)) {
            setErrorLabel(strRes.getString("remote.confirm.password.empty"));
            confirmationPasswordField.requestFocus();
            return false;
        }
        if (!password.equals(confirmationPassword)) {
            setErrorLabel(strRes.getString("remote.password.does.not.match"));
            passwordField.requestFocus();
            return false;
        }

        // Length is counted in Java chars, so the accepted range is 4 to 255 UTF-16 units
        // inclusive; "abcd" passes.
        if (password.length() < 4) {
            setErrorLabel(strRes.format("ui.minimum.password.length.0", 4));
            return false;
        }

        if (password.length() > 255) {
            setErrorLabel(strRes.format("ui.maximum.password.length.0", 255));
            return false;
        }

        return true;
    }

    /**
     * Shows the message and hides the busy panel, so the two never appear together.
     */
    private void setErrorLabel(String message) {
        errorLabel.setText(message);
        busyPanel.setVisible(false);
        errorLabel.setVisible(true);

    }

    /**
     * Returns the OK button, which stays disabled until both fields hold text.
     */
    JButton getDefaultButton() {
        return okButton;
    }
}
