/*
 * Wraps a styled JProgressBar that paints a text label and shows percent progress, switching to
 * indeterminate mode when the total is unknown.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.ui.components.ComponentFactory;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.base.Strings;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

public class MountProgressUI {
    private JProgressBar bar;

    public MountProgressUI(ComponentFactory componentFactory, UiStyles.ProgressBarStyle progressBarStyle) {
        bar = componentFactory.progressBar(progressBarStyle);
        bar.setStringPainted(true);
    }

    public JComponent getUI() {
        return bar;
    }

    public void setVisible(boolean visible) {
        bar.setVisible(visible);
    }

    public void setProgress(String entityName, long loaded, long total) {
        bar.setString(Strings.isNullOrEmpty(entityName) ? " " : entityName);
        setProgress(loaded, total);
    }

    public void setProgress(long loaded, long total) {
        // A zero total would divide by zero. Otherwise the value is a percentage: loaded 250 of
        // total 1000 gives 25, and the cast drops fractions, so 1 of 3 gives 33.
        if (total == 0) {
            bar.setValue(0);
            bar.setIndeterminate(true);
        } else {
            bar.setIndeterminate(false);
            bar.setValue((int) (loaded * 100.0 / total));
        }
    }
}
