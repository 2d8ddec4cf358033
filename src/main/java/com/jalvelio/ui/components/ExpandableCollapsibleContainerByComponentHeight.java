package com.jalvelio.ui.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Grows or shrinks the window that holds a given container by the preferred height of a component
 * shown or hidden in it, keeping the window's width. The window is looked up on each call, so the
 * container need not be on screen yet when this is built.
 */
public class ExpandableCollapsibleContainerByComponentHeight implements ExpandableCollapsibleByComponentHeight {

    private final Component container;

    /**
     * @param container the window itself, or a component inside the window to resize
     */
    public ExpandableCollapsibleContainerByComponentHeight(Component container) {
        this.container = container;
    }

    @Override
    public void expandByHeight(JComponent component) {
        resizeBy(component.getPreferredSize().height);
    }

    @Override
    public void collapseByHeight(JComponent component) {
        // Hiding passes the same height as a negative change.
        resizeBy(-component.getPreferredSize().height);
    }

    private void resizeBy(int heightChange) {
        // Accepts the window itself or the window that contains the component.
        Window window = container instanceof Window ? (Window) container : SwingUtilities.getWindowAncestor(container);
        if (window == null) {
            // Not displayed yet: the window will be packed around the content when it opens.
            container.revalidate();
            return;
        }
        Dimension size = window.getSize();
        Dimension minimum = window.getMinimumSize();
        // The height never drops below the window's minimum. For example, 400 minus 500 with a
        // minimum of 150 gives 150.
        int height = Math.max(minimum.height, size.height + heightChange);
        // The width is kept as it is.
        window.setSize(size.width, height);
        // Lays the content out again at the new size.
        window.validate();
    }
}
