/*
 * A wizard page with fields for server address, group name and group key, prefilled from
 * SpSettingsModel defaults. While the page is shown, the Next button runs ValidateNextAction,
 * which checks the fields through the model's validators and shows the first failure in a red
 * warning label. getData copies the field contents into the model that
 * ConnectAccountRequestSupplier reads later. Pages are built only through Creator, so every
 * recreated page shares one model.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.TextFieldFocusListener;
import com.jalvelio.ui.wizard.WizardPage;
import com.google.common.base.Strings;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public final class SpSettingsPage extends WizardPage implements ValidateOnNextWizardPage {

    private final StringResource strRes;
    private final SpSettingsModel model;
    private final JTextField serverNameTf;
    private final JTextField groupNameTf;
    private final JPasswordField groupKeyTf;
    private final JLabel warning;

    /**
     * Private, so instances come only from Creator.
     */
    private SpSettingsPage(StringResource strRes,
                           UiStyles.WizardStyle style,
                           SpSettingsModel model,
                           PasswordFactory passwordFactory) {
        super(strRes.getString("ui.wizard.storage.platform.settings"));
        this.strRes = strRes;
        this.model = model;
        // Two columns: labels at their preferred width, then fields that fill the remaining width,
        // 10 pixels apart.
        setLayout(new MigLayout("fillx, ins 0", "[pref!]10[fill]"));
        serverNameTf = new JTextField();
        groupNameTf = new JTextField();
        groupKeyTf = passwordFactory.createPasswordField();
        TextFieldFocusListener.setupTextField(serverNameTf);
        TextFieldFocusListener.setupTextField(groupNameTf);
        TextFieldFocusListener.setupTextField(groupKeyTf);
        JLabel heading = new JLabel(strRes.getString("ui.wizard.storage.platform.settings.heading"));
        heading.setFont(style.getHeadingFont());
        add(heading, "gaptop 20, spanx, wrap");
        add(Box.createVerticalStrut(10), "wrap");
        JLabel l = new JLabel(strRes.getString("ui.wizard.storage.platform.settings.address"));
        add(l, "gapleft 10");
        add(serverNameTf, "growx, wrap");
        l = new JLabel(strRes.getString("ui.wizard.storage.platform.settings.group"));
        add(l, "gapleft 10");
        add(groupNameTf, "growx, wrap");
        l = new JLabel(strRes.getString("ui.wizard.storage.platform.settings.group.key"));
        add(l, "gapleft 10");
        add(groupKeyTf, "growx, wrap");
        warning = new JLabel();
        warning.setForeground(Color.red);
        warning.setVisible(false);
        // "skip" leaves the label column empty, so the warning lines up under the fields.
        add(warning, "skip, align left, wrap");
        add(Box.createVerticalStrut(10), "wrap");
        UiInfoLabel panel = new UiInfoLabel(strRes.getString("ui.wizard.storage.platform.settings.footer"));
        add(panel, "span 3, growx");
        // Prefills come from the defaults. The server has any ":443" suffix removed, and missing
        // values show as empty.
        serverNameTf.setText(model.defaultAccountServerName());
        groupNameTf.setText(model.defaultBackupGroupName());
        groupKeyTf.setText(new String(model.defaultBackupGroupCreateKey()));
        customizeTextFieldBehaviour(serverNameTf);
        customizeTextFieldBehaviour(groupNameTf);
        // Only the key field gets the next-button action, so Enter in the last field advances the
        // wizard.
        customizeTextFieldBehaviour(groupKeyTf, invokeNextButtonAction());
    }

    @Override
    public SpSettingsModel getData() {
        // Overwrites all three model values from the current field text each time it is called.
        model.setAccountServerName(serverNameTf.getText());
        model.setBackupGroupName(groupNameTf.getText());
        model.setBackupGroupCreateKey(groupKeyTf.getPassword());
        return model;
    }

    @Override
    public void startActiveValidation() {
        monitorInputs(Arrays.asList(serverNameTf, groupNameTf, groupKeyTf));
    }

    @Override
    public boolean validateControls() {
        // Checks run in order (server, group, key), so only the first failing field's message is
        // shown.
        try {
            model.validateServerName(serverNameTf.getText());
            model.validateGroupName(groupNameTf.getText());
            model.validateGroupKey(groupKeyTf.getPassword());
            warning.setVisible(false);
        } catch (ValidationException ex) {
            warning.setVisible(true);
            warning.setText(ex.getError().toText(strRes));
            return false;
        }
        return true;
    }

    @Override
    public boolean canSkipOnNext() {
        // Skippable only when the defaults supply a non-empty server, group name and key. The key
        // array is never null here, since the model falls back to an empty string.
        char[] key = model.defaultBackupGroupCreateKey();
        return !Strings.isNullOrEmpty(model.defaultAccountServerName()) &&
                !Strings.isNullOrEmpty(model.defaultBackupGroupName()) &&
                (key != null && key.length > 0);
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        // Swaps in validation on Next for as long as this page is active. onExit restores the
        // controller's plain next action.
        getController().getNextBtn().setAction(new ValidateNextAction(strRes, this));
    }

    @Override
    public void onExit(List<WizardPage> path) {
        getController().getNextBtn().setAction(getController().getNextAction());
    }

    /**
     * Holds the shared model and other dependencies so RecreatingWizardPageSupplier can build
     * fresh pages that all write into the same model.
     */
    static class Creator implements WizardPageCreator {
        private final StringResource strRes;
        private final UiStyles.WizardStyle style;
        private final SpSettingsModel model;
        private final PasswordFactory passwordFactory;

        Creator(StringResource strRes,
                  UiStyles.WizardStyle style,
                  SpSettingsModel model,
                  PasswordFactory passwordFactory) {
            this.strRes = strRes;
            this.style = style;
            this.model = model;
            this.passwordFactory = passwordFactory;
        }

        @Override
        public WizardPage createWizardPage() {
            return new SpSettingsPage(strRes, style, model, passwordFactory);
        }
    }
}
