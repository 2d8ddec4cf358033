package com.jalvelio.ui.capita;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;

/**
 * The icon of a Capita module's tab: the plain mode icon, or the "child included" one while the
 * module has something selected for backup. Fires "tabIcon" when it changes.
 */
public class SimsTabView implements PropertyChangeListener {

    private final UiImages uiImages;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private Icon tabIcon;

    public SimsTabView(UiImages uiImages, CapitaViewController controller) {
        this.uiImages = uiImages;
        // Starts with the plain icon; only a PROP_HAS_SELECTION event changes it.
        this.tabIcon = uiImages.getIcon(UiImage.CAPITA_MODE);
        controller.addPropertyChangeListener(this);
    }

    public Icon getTabIcon() {
        return tabIcon;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (CapitaUI.PROP_HAS_SELECTION.equals(evt.getPropertyName())) {
            // A null or non-Boolean value counts as nothing selected.
            boolean selected = Boolean.TRUE.equals(evt.getNewValue());
            Icon old = tabIcon;
            tabIcon = uiImages.getIcon(selected ? UiImage.CAPITA_MODE_CHILD_INCLUDED : UiImage.CAPITA_MODE);
            // PropertyChangeSupport skips the event when the old and new icons are equal and
            // non-null, so listeners only hear of real changes.
            changeSupport.firePropertyChange("tabIcon", old, tabIcon);
        }
    }
}
