/*
 * Holds a white, filling panel with one centered label that starts with the "ui.loading" text;
 * setText swaps in the string for another key, looked up through the same StringResource.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class RestoreInfoPanel {
    private final StringResource strRes;
    private final JPanel panel;
    private final JLabel label;

    RestoreInfoPanel(StringResource strRes) {
        this.strRes = strRes;
        label = new JLabel(strRes.getString("ui.loading"));
        // The row constraint places the label about a third of the way down.
        panel = new JPanel(new MigLayout("fill", "[center]", "[align 33%]"));

        panel.setOpaque(true);
        panel.setBackground(Color.WHITE);
        panel.add(label);
    }

    public JComponent getUI() {
        return panel;
    }

    public void setText(String textKey) {
        label.setText(strRes.getString(textKey));
    }
}
