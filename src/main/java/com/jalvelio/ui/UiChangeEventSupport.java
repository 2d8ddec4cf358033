package com.jalvelio.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps change listeners of a UI property and notifies them on the event dispatch thread: at once
 * when fired from it, else queued there. Listeners may be added from any thread.
 */
public class UiChangeEventSupport {

    /**
     * Copy-on-write lets listeners be added or removed from any thread, or from inside a listener,
     * while notification iterates a snapshot.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * One event instance, whose source is this support object, is reused for every notification.
     */
    private final ChangeEvent event = new ChangeEvent(this);

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public void fireStateChanged() {
        if (SwingUtilities.isEventDispatchThread()) {
            notifyListeners();
        } else {
            // The listener list is read when the queued task runs, so listeners added before then
            // are notified too.
            SwingUtilities.invokeLater(this::notifyListeners);
        }
    }

    private void notifyListeners() {
        for (ChangeListener listener : listeners) {
            listener.stateChanged(event);
        }
    }
}
