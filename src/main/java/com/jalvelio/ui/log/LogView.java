/*
 * Spring component that exposes the package-private LogPanel to other packages: it hands out the
 * panel as a JComponent, reloads its list, and selects a log for an event.
 */
package com.jalvelio.ui.log;

import javax.swing.JComponent;

import org.springframework.stereotype.Component;

@Component
public class LogView {

    private LogPanel panel;

    public LogView(LogPanel panel) {
        this.panel = panel;
    }

    public JComponent getUI() {
        return panel;
    }

    public void refreshLogContent() {
        panel.updateLogFileList();
    }

    public void setItemFromEvent(final String prefix, final long logTime) {
        panel.setItemFromEvent(prefix, logTime);
    }
}
