package com.jalvelio.ui.insight;

import com.jalvelio.common.StringResource;

import java.awt.Component;

import javax.swing.JComponent;

public class InsightUiUtils {
    //check if insight scan button is visible or enable (or both) and set tooltip text accordingly
    public static void handleComponentChange(InsightScanActionChangeEvent event, JComponent button,
                                             Component separator, StringResource strRes) {
        boolean supported = event.isVisible();

        // The separator follows the button so the toolbar does not show an orphan divider.
        button.setVisible(supported);
        separator.setVisible(supported);

        event.isEnabled().ifPresent(button::setEnabled);

        // When the event carries no tooltip, the default tooltip is restored.
        String tooltip = event.getTooltip().orElseGet(()-> strRes.getString("ui.menu.insight.scan.tooltip"));
        button.setToolTipText(tooltip);
    }
}
