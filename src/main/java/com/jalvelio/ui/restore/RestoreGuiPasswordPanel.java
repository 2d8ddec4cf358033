/*
 * Builds a centered white Swing panel that shows a bold restore heading above a password panel
 * obtained from the factory for the RESTORE event type. The constructor assembles everything, and
 * callers then embed getUI() and call setFocus() to hand focus to the inner password panel.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.account.GuiPasswordEvent;
import com.jalvelio.ui.account.GuiPasswordPanel;
import com.jalvelio.ui.account.GuiPasswordPanelFactory;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RestoreGuiPasswordPanel {
    private final JPanel passwordPanel;
    private final GuiPasswordPanel guiPasswordPanel;

    RestoreGuiPasswordPanel(StringResource strRes, GuiPasswordPanelFactory guiPasswordPanelFactory) {
        JLabel headingLabel = new JLabel(strRes.getString("ui.gui.password.restore.heading"));
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD));

        guiPasswordPanel = guiPasswordPanelFactory.create(GuiPasswordEvent.EventType.RESTORE);
        passwordPanel = new JPanel(new MigLayout("align 50% 50%", "[center]"));

        passwordPanel.setOpaque(true);
        passwordPanel.setBackground(Color.WHITE);
        // The inner panel gets the same white background so it blends into the opaque outer panel.
        guiPasswordPanel.setBackgroundColor(Color.WHITE);

        passwordPanel.add(headingLabel, "wrap");
        passwordPanel.add(guiPasswordPanel.getUI());
    }

    void setFocus() {
        guiPasswordPanel.setFocus(passwordPanel);
    }

    public JComponent getUI() {
        return this.passwordPanel;
    }
}
