/*
 * Panel with the metered-connection checkbox and a note label, driven by
 * MeteredConnectionsController through package-private setters. The constructor registers the view
 * with the controller and then builds the components. The constraint strings passed to add are
 * read by the layout manager given to the constructor.
 */
package com.jalvelio.ui.options.pages.meteredConnections;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.options.pages.SectionPanel;

import java.awt.LayoutManager;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class MeteredConnectionsView extends SectionPanel {
    private final StringResource strRes;
    private JCheckBox enableMeteredWarningCheckBox;

    public MeteredConnectionsView(StringResource strRes, String heading, LayoutManager layoutManager, MeteredConnectionsController meteredConnectionsController) {
        super(strRes, heading, layoutManager);
        this.strRes = strRes;
        // Registration comes before build, and the setters below call methods on the checkbox, so
        // nothing may call them until the constructor has finished.
        meteredConnectionsController.setView(this);
        build();
    }

    private void build() {
        enableMeteredWarningCheckBox = new JCheckBox(strRes.getString("ui.acp.metered.connections.label"));
        enableMeteredWarningCheckBox.setVerticalTextPosition(SwingConstants.TOP);
        add(enableMeteredWarningCheckBox, "wrap");
        add(new JLabel(strRes.getString("ui.acp.metered.note")), " span, gaptop 10, wrap");
    }

    void setCheckBoxEnabled(boolean enabled) {
        // Skips the call when the enabled state already matches, so an unchanged state makes no
        // setEnabled call.
        if (enableMeteredWarningCheckBox.isEnabled() == enabled)
            return;
        enableMeteredWarningCheckBox.setEnabled(enabled);
    }

    void setCheckBoxTooltip(String str) {
        enableMeteredWarningCheckBox.setToolTipText(str);
    }

    void setCheckBoxSelectedStatus(boolean selected) {
        // Same guard as above: if the selection is unchanged, setSelected is not called and no
        // item events fire.
        if (enableMeteredWarningCheckBox.isSelected() == selected)
            return;
        enableMeteredWarningCheckBox.setSelected(selected);
    }

    boolean getCheckBoxSelectedStatus() {
        return enableMeteredWarningCheckBox.isSelected();
    }

}
