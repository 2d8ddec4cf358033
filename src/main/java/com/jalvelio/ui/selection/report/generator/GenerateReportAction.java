/*
 * Swing action that asks for a live selection report dated at the moment it is triggered. Its
 * label, mnemonic, tooltip and icon come from the string resources and image registry, and the
 * request itself is handed to ReportGeneratorController.
 */
package com.jalvelio.ui.selection.report.generator;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.event.ActionEvent;
import java.time.Instant;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenerateReportAction extends AbstractAction {

    private final ReportGeneratorController reportGeneratorController;

    @Autowired
    public GenerateReportAction(final UiImages uiImages,
                                final ReportGeneratorController reportGeneratorController,
                                final StringResource strRes) {
        this.reportGeneratorController = reportGeneratorController;

        putValue(Action.NAME, strRes.getString("ui.menu.generate.report"));
        // The mnemonic is the first character of the resource string, widened to int and boxed
        // into the Integer key code that MNEMONIC_KEY holds.
        putValue(Action.MNEMONIC_KEY,
                 (int) strRes.getString("ui.menu.file.generate.report.mnemonic").charAt(0));
        putValue(Action.SHORT_DESCRIPTION, strRes.getString("ui.menu.generate.report.tooltip"));
        putValue(Action.LARGE_ICON_KEY, uiImages.getIcon(UiImage.GENERATE_REPORT));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The click time is used as the backup date, and the report is always requested as live.
        reportGeneratorController.generateBackupSelectionReport(Instant.now(), true);
    }
}
