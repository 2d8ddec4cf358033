/*
 * Event carrying the Swing component that asked to open the filters editor.
 */
package com.jalvelio.ui.filters;

import javax.swing.JComponent;

public class EditFiltersRequestEvent {
    private final JComponent source;

    public EditFiltersRequestEvent(JComponent source) {
        this.source = source;
    }

    public JComponent getSource() {
        return source;
    }
}
