/*
 * Standard progress panel that enforces a minimum size of 350 by 30 pixels on the status
 * component.
 */
package com.jalvelio.ui.selection.report.generator.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUiPanel;

import java.awt.Dimension;

import javax.swing.JPanel;

class ReportGenerationProgressUiPanel extends ProgressUiPanel {

    ReportGenerationProgressUiPanel(final StringResource strRes,
                                    final UiStyles uiStyles,
                                    final UiImages uiImages) {
        super(strRes, uiStyles, uiImages);
    }

    @Override
    public JPanel getPanel() {
        final JPanel panel = super.getPanel();

        // Applied on every getPanel call, after the superclass has returned the panel.
        getStatus().setMinimumSize(new Dimension(350, 30));

        return panel;
    }
}
