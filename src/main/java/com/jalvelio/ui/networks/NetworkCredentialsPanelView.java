/*
 * Wraps a credentials editor from the supplied factory and an authentication check box in one
 * white panel, and exposes the username, password and check box state to its owner. The check box
 * gates the editor: ruleAuth enables the credentials only while the box is both enabled and
 * selected, and setEnabled and setAuthCheckBox apply the same gate. Listeners registered here are
 * passed on to the check box or to the credentials controller, so the owner hears of changes and
 * can re-run ruleAuth.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.credentials.CredentialsUiController;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.credentials.CredentialsUiPanelViewConfig;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class NetworkCredentialsPanelView {
    private final CredentialsUiController credController;
    private final JCheckBox authCheckBox;
    private final JPanel rootPanel;

    public NetworkCredentialsPanelView(final StringResource strRes, final CredentialsUiFactory credentialsFactory) {
        credController = credentialsFactory.createController();
        credController.setView(credentialsFactory.createView(credController, new CredentialsUiPanelViewConfig()
                .withBackgroundColor(Color.WHITE)));
        authCheckBox = new JCheckBox(strRes.getString("ui.add.network.volume.authentication.check"));
        authCheckBox.setBackground(Color.WHITE);
        // Credentials start disabled because the check box starts unselected.
        credController.setUIEnabled(false, true);

        rootPanel = new JPanel(new MigLayout("ins 0, fillx"));
        rootPanel.setBackground(Color.WHITE);
        rootPanel.add(authCheckBox, "wrap");
        // The editor sits on the row below the check box, indented by 5 and stretched to the full
        // width.
        rootPanel.add(credController.getView(), "gapleft 5, growx, push, wrap");
    }

    public JComponent getUI() {
        return rootPanel;
    }

    public Optional<String> getUsername() {
        return credController.getUsername();
    }

    public Optional<String> getPassword() {
        return credController.getPassword();
    }

    /**
     * Reports the check box selection, not whether this component is enabled; callers read it as
     * "authentication requested".
     */
    public Boolean isEnabled(){
        return authCheckBox.isSelected();
    }

    public void setUsername(final String username) {
        credController.setUsername(username);
    }

    /**
     * An absent password puts the controller into its default-password state instead of setting an
     * empty string.
     */
    public void setPassword(final Optional<String> password) {
        if (password.isPresent()) {
            credController.setPassword(password.get());
        } else {
            credController.setDefaultPassword();
        }
    }

    public void setAuthCheckBox(final Boolean selected) {
        authCheckBox.setSelected(selected);
        // Setting the selection in code does not fire the check box's action listeners, so the
        // credentials gate is applied here directly.
        ruleAuth();
    }

    public void setRootBackground(final Color color) {
        rootPanel.setBackground(color);
        authCheckBox.setBackground(color);
        credController.getView().setBackground(color);
    }

    public void setEnabled(final boolean enabled) {
        authCheckBox.setEnabled(enabled);
        // Gives the same result as calling ruleAuth after the line above, because the check box's
        // enabled state now equals enabled.
        credController.setUIEnabled(enabled & authCheckBox.isSelected(), true);
    }

    public void ruleAuth() {
        credController.setUIEnabled(authCheckBox.isEnabled() && authCheckBox.isSelected(), true);
    }

    public void reset(){
        credController.setUsername("");
        credController.setPassword("");
        authCheckBox.setSelected(false);
    }

    public void addAuthCheckBoxListener(final ActionListener listener) {
        authCheckBox.addActionListener(listener);
    }

    public void addUsernamePropertyChangeListener(final PropertyChangeListener listener) {
        credController.addUsernamePropertyChangeListener(listener);
    }

    public void addPasswordPropertyChangeListener(final PropertyChangeListener listener) {
        credController.addPasswordPropertyChangeListener(listener);
    }
}
