/*
 * Swing action that starts an Insight scan. Its label, mnemonic, tooltip and toolbar icon come
 * from string and image resources, and triggering it asks InsightUiController to queue a scan,
 * showing any failure message in an error dialog.
 */
package com.jalvelio.ui.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InsightScanAction extends AbstractAction {


    private final StringResource strRes;
    private final InsightUiController controller;

    @Autowired
    public InsightScanAction(UiImages uiImages, StringResource strRes, InsightUiController controller) {
        this.strRes = strRes;
        this.controller = controller;
        putValue(Action.NAME, strRes.getString("ui.menu.insight.scan"));
        // The mnemonic is the first character of its resource string, so that string must not be
        // empty.
        putValue(Action.MNEMONIC_KEY, (int) strRes.getString("ui.menu.file.insight.scan.mnemonic").charAt(0));
        putValue(Action.SHORT_DESCRIPTION, strRes.getString("ui.menu.insight.scan.tooltip"));
        putValue(Action.LARGE_ICON_KEY, uiImages.getIcon(UiImage.SCAN_TB));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With a null parent component, the dialog is shown relative to a default frame rather
        // than the main window.
        controller.scanNow(error -> JOptionPane.showMessageDialog(null, error, strRes.getString("ui.insight.scan.fail.title"), JOptionPane.ERROR_MESSAGE));
    }
}
