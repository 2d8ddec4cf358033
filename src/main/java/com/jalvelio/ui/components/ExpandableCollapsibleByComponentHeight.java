package com.jalvelio.ui.components;

import javax.swing.JComponent;

/**
 * A container that can grow or shrink by the height of a component that it shows or hides, e.g. a
 * log viewer opened below a message.
 */
public interface ExpandableCollapsibleByComponentHeight {

    /**
     * Grows by the preferred height of the component, which has just been made visible.
     */
    void expandByHeight(JComponent component);

    /**
     * Shrinks by the preferred height of the component, which is about to be or has been hidden.
     */
    void collapseByHeight(JComponent component);
}
