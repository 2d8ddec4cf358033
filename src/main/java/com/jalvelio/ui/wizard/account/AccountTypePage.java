/*
 * Builds the wizard page where the user either creates a new account or reconnects an existing
 * one, with a restore-workspace option that is enabled only after reconnect is picked.
 * Radio-button listeners toggle the checkbox and an info panel, and a checkbox listener shows a
 * warning while the box is ticked. getData reads the controls at call time and returns an
 * AccountConnectionSettingsModel snapshot. getDataType reports that interface as the page's data
 * type.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;

import java.awt.Color;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AccountTypePage extends WizardPage {
    private final JRadioButton oldUserRb;
    private final JCheckBox restoreWorkspace;

    /**
     * The constructor is private, so instances come only from the nested Creator.
     */
    private AccountTypePage(StringResource strRes, UiStyles.WizardStyle style) {
        super(strRes.getString("ui.wizard.backup.account.type"));

        setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        JLabel lblOptionHeading = new JLabel(strRes.getString("ui.wizard.backup.account.type.option.heading"));
        lblOptionHeading.setFont(style.getHeadingFont());
        add(lblOptionHeading, "gaptop 20, spanx, wrap");

        ButtonGroup newUserBg = new ButtonGroup();

        JRadioButton newUserRb = new JRadioButton(strRes.getString("ui.wizard.backup.account.type.option.create"), true);
        JLabel lblRestoreWorkspaceWarning = new JLabel(strRes.getString("ui.wizard.backup.account.restore.configuration.warning"));
        lblRestoreWorkspaceWarning.setForeground(Color.RED);
        // The warning starts hidden, and its visibility follows the checkbox's ticked state.
        lblRestoreWorkspaceWarning.setVisible(false);

        oldUserRb = new JRadioButton(strRes.getString("ui.wizard.backup.account.type.option.reconnect"));
        restoreWorkspace = new JCheckBox(strRes.getString("ui.wizard.backup.account.restore.configuration"));

        // It starts disabled because the create option is selected by default.
        restoreWorkspace.setEnabled(false);

        // One group makes the two options exclusive, so selecting one clears the other.
        newUserBg.add(oldUserRb);
        newUserBg.add(newUserRb);

        add(newUserRb, "gapleft 10, gaptop 10, wrap");
        add(oldUserRb, "gapleft 10, wrap 0");
        add(restoreWorkspace, "gapleft 25, wrap");
        add(lblRestoreWorkspaceWarning, "gapleft 45, wrap");

        UiInfoLabel panel = new UiInfoLabel(strRes.getString("ui.wizard.backup.account.type.info.heading"),
                "<ol>",
                "<li>", strRes.getString("ui.wizard.backup.account.type.info.create"),
                "<li>", strRes.getString("ui.wizard.backup.account.type.info.reconnect"),
                "<ul>");

        // The panel is hidden until the reconnect option is chosen.
        panel.setVisible(false);

        add(panel, "growx, gaptop 20");

        newUserRb.addActionListener(e -> {
            restoreWorkspace.setEnabled(false);
            lblRestoreWorkspaceWarning.setEnabled(false);
            panel.setVisible(false);
        });

        oldUserRb.addActionListener(e -> {
            restoreWorkspace.setEnabled(true);
            lblRestoreWorkspaceWarning.setEnabled(true);
            panel.setVisible(true);
        });

        restoreWorkspace.addChangeListener(e -> {
            // Shows the warning exactly while the box is ticked.
            lblRestoreWorkspaceWarning.setVisible(((JCheckBox) e.getSource()).isSelected());
        });
    }

    @Override
    public AccountConnectionSettingsModel getData() {
        boolean reconnect = oldUserRb.isSelected();
        // A tick counts only while the box is enabled. If the user ticks restore and then switches
        // back to create, the box stays selected but disabled, so this yields false.
        boolean restoreWorkspace = this.restoreWorkspace.isEnabled() && this.restoreWorkspace.isSelected();
        // Both values were copied into locals first, so the returned model keeps the choices made
        // at this call even if the page is edited afterwards.
        return new AccountConnectionSettingsModel() {
            @Override
            public boolean isReconnect() {
                return reconnect;
            }

            @Override
            public boolean isRestoreWorkspace() {
                return restoreWorkspace;
            }

            @Override
            public String toString() {
                return "AccountConnectionSettingsModel{" +
                        "Reconnect=" + isReconnect() +
                        ", credentialsId=" + isRestoreWorkspace() +
                        '}';
            }
        };
    }

    @Override
    public Class<?> getDataType(Object obj) {
        // Returns the interface whatever obj is, because getData returns an anonymous class and
        // callers refer to the data by AccountConnectionSettingsModel.
        return AccountConnectionSettingsModel.class;
    }


    /**
     * Leaves the navigation buttons as they are.
     */
    @Override
    public void onEnter(List<WizardPage> path) {
    }

    static class Creator implements WizardPageCreator {
        private final StringResource strRes;
        private final UiStyles.WizardStyle style;

        public Creator(StringResource strRes, UiStyles.WizardStyle style) {
            this.strRes = strRes;
            this.style = style;
        }

        @Override
        public WizardPage createWizardPage() {
            return new AccountTypePage(strRes, style);
        }
    }
}
