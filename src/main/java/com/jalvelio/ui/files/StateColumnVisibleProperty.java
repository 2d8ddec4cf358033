/*
 * An on/off flag with change notification; unsupported() returns an implementation that always
 * reports off and discards listeners, so they never fire.
 */
package com.jalvelio.ui.files;

import javax.swing.event.ChangeListener;

interface StateColumnVisibleProperty {
    boolean isOn();

    void addChangeListener(ChangeListener listener);

    static StateColumnVisibleProperty unsupported() {
        return new StateColumnVisibleProperty() {
            @Override
            public boolean isOn() {
                return false;
            }

            @Override
            public void addChangeListener(ChangeListener listener) {
                //ignore
            }
        };
    }
}
