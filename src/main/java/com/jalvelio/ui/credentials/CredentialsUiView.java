/*
 * Builds the two-row username and password form and links its fields to a CredentialsUiController.
 * The constructor lays out the labels and fields from a CredentialsUiPanelViewConfig, then gives
 * each field's document a listener that calls the controller's usernameEdited or passwordEdited on
 * every change. The controller reads and writes the field text through the package-private
 * accessors here.
 */
package com.jalvelio.ui.credentials;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Username and password fields with their labels. Every edit of a field is reported to the
 * controller, which tells its listeners.
 */
public class CredentialsUiView extends JPanel {
    private static final long serialVersionUID = 1L;

    static final String USERNAME_FIELD_NAME = "credentials.username";
    static final String PASSWORD_FIELD_NAME = "credentials.password";

    private final JLabel usernameLabel;
    private final JLabel passwordLabel;
    private final JTextField usernameField;
    private final JPasswordField passwordField;

    CredentialsUiView(StringResource strRes, PasswordFactory passwordFactory,
                      CredentialsUiController controller, CredentialsUiPanelViewConfig config) {
        // With no insets and fillx, the label column is fixed at labelWidth pixels when positive,
        // else sized to its text, followed by the gap and a field column that fills and grows. For
        // example, labelWidth 120 and gap 5 give "[120px]5px[fill, grow]", while labelWidth 0 and
        // gap 0 give "[]0px[fill, grow]".
        super(new MigLayout("ins 0, fillx", "[" + (config.getLabelWidth() > 0 ? config.getLabelWidth() + "px" : "")
                + "]" + config.getTextFieldGapLeft() + "px[fill, grow]"));

        usernameLabel = new JLabel(strRes.getString(config.getUsernameLabelKey()));
        passwordLabel = new JLabel(strRes.getString(config.getPasswordLabelKey()));
        usernameField = new JTextField(config.getTextFieldsColumns());
        usernameField.setName(USERNAME_FIELD_NAME);
        passwordField = passwordFactory.createPasswordField(config.getTextFieldsColumns());
        passwordField.setName(PASSWORD_FIELD_NAME);
        // Linking each label to its field lets the label's mnemonic move focus to the field and
        // gives the field an accessible name.
        usernameLabel.setLabelFor(usernameField);
        passwordLabel.setLabelFor(passwordField);

        // Each field ends its row with "wrap", so the grid is two rows of label then field.
        add(usernameLabel, "");
        add(usernameField, "wrap");
        add(passwordLabel, "");
        add(passwordField, "wrap");

        // Without a configured colour the look and feel's background stays.
        config.getBackgroundColor().ifPresent(this::setBackground);

        // The listeners are attached last. Any document change then reaches the controller,
        // whether typed or caused by setText. A setText on a non-empty field removes and then
        // inserts, so it can call the controller twice.
        usernameField.getDocument().addDocumentListener(new ChangeForwarder(controller::usernameEdited));
        passwordField.getDocument().addDocumentListener(new ChangeForwarder(controller::passwordEdited));
    }

    String getUsernameText() {
        return usernameField.getText();
    }

    void setUsernameText(String text) {
        usernameField.setText(text);
    }

    /**
     * The password as a string; callers of the credentials UI all work with strings.
     */
    String getPasswordText() {
        // JPasswordField.getPassword returns a fresh char array, which is copied into a new String
        // here.
        return new String(passwordField.getPassword());
    }

    void setPasswordText(String text) {
        passwordField.setText(text);
    }

    /**
     * @param enabled        whether the fields can be edited
     * @param includeLabels  whether the labels are greyed out along with the fields
     */
    void setFieldsEnabled(boolean enabled, boolean includeLabels) {
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        if (includeLabels) {
            usernameLabel.setEnabled(enabled);
            passwordLabel.setEnabled(enabled);
        }
    }

    /**
     * The panel and its labels take the colour, so they blend into the panel around them.
     */
    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        // JPanel's constructor can call setBackground while installing look-and-feel defaults,
        // before the labels are assigned, so the null check avoids a NullPointerException.
        if (usernameLabel != null) {
            usernameLabel.setBackground(color);
            passwordLabel.setBackground(color);
        }
    }

    /**
     * Routes all three kinds of document event to one callback, so the controller re-reads the
     * whole text whatever kind of change occurred.
     */
    private static final class ChangeForwarder implements DocumentListener {
        private final Runnable onChange;

        private ChangeForwarder(Runnable onChange) {
            this.onChange = onChange;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            onChange.run();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            onChange.run();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            onChange.run();
        }
    }
}
