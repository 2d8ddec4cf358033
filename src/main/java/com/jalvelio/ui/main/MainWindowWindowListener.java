package com.jalvelio.ui.main;

import com.google.common.eventbus.EventBus;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens to window events and handles it as necessary
 */
class MainWindowWindowListener extends WindowAdapter {
    private final EventBus eventBus;

    /**
     * Initializes a new instance of the WindowListener.
     *
     * @param eventBus the event bus
     */
    MainWindowWindowListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        eventBus.post(new ExitEvent());
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        Window w = e.getWindow();
        if (w == null) {
            return;
        }
        w.toFront();
        w.repaint();
    }
}
