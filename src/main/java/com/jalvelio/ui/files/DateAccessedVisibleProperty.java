/*
 * Read-only on/off flag with change notification. The unsupported instance always reports off and
 * ignores listeners, so nothing ever hears a change.
 */
package com.jalvelio.ui.files;

import javax.swing.event.ChangeListener;

interface DateAccessedVisibleProperty {

    boolean isOn();

    void addChangeListener(ChangeListener listener);

    static DateAccessedVisibleProperty unsupported() {
        return new DateAccessedVisibleProperty() {
            @Override
            public boolean isOn() {
                return false;
            }
            @Override
            public void addChangeListener(ChangeListener listener) {
            }
        };
    }

}
