package com.jalvelio.ui.backup;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultSingleSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab selection model that asks the listeners registered for the selected tab before moving away
 * from it; any of them can keep the tab selected by throwing {@link PropertyVetoException}.
 */
public class VetoableSingleSelectionModel extends DefaultSingleSelectionModel {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(VetoableSingleSelectionModel.class);

    /** Name of the property in the events the listeners receive. */
    public static final String SELECTED_INDEX_PROPERTY = "selectedIndex";

    /**
     * Listeners are keyed by index, not by tab, so they stay with the index when tabs are moved or
     * removed.
     */
    private final Map<Integer, List<VetoableChangeListener>> listeners = new ConcurrentHashMap<>();

    /** Source of the events; the model itself until a component is set. */
    private transient Object eventSource = this;

    /**
     * @param index    the tab index whose deselection the listener may veto
     * @param listener the listener
     */
    public void addVetoableChangeListener(int index, VetoableChangeListener listener) {
        Preconditions.checkArgument(index >= 0, "index must not be negative: %s", index);
        Preconditions.checkNotNull(listener, "listener");
        // The copy-on-write list lets a listener be added while a veto round walks the list. A
        // listener added twice is asked twice.
        listeners.computeIfAbsent(index, i -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    /**
     * Sets the component that the change events name as their source.
     */
    public void setComponent(Component component) {
        // Null restores the model as source, because a PropertyChangeEvent needs a non-null
        // source.
        this.eventSource = component != null ? component : this;
    }

    @Override
    public void setSelectedIndex(int index) {
        int current = getSelectedIndex();
        if (current != index && current >= 0) {
            List<VetoableChangeListener> vetoers = listeners.get(current);
            if (vetoers != null) {
                PropertyChangeEvent event = new PropertyChangeEvent(eventSource, SELECTED_INDEX_PROPERTY, current, index);
                for (VetoableChangeListener listener : vetoers) {
                    try {
                        listener.vetoableChange(event);
                    } catch (PropertyVetoException ex) {
                        LOGGER.debug("Tab change from {} to {} vetoed: {}", current, index, ex.getMessage());
                        // The first veto ends the round: later listeners are not asked, and
                        // listeners asked earlier have already seen the event.
                        return;
                    }
                }
            }
        }
        super.setSelectedIndex(index);
    }
}
