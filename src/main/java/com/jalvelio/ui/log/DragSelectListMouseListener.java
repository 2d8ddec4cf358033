package com.jalvelio.ui.log;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Selects the run of rows between where the left button went down and where it is dragged to,
 * scrolling the list along when the drag leaves the visible rows. Add it as both mouse listener
 * and mouse motion listener of a {@link JList}.
 */
public class DragSelectListMouseListener extends MouseAdapter {

    /** Row where the drag started, or -1 when no drag is under way. */
    private int anchor = -1;

    @Override
    public void mousePressed(MouseEvent e) {
        JList<?> list = listOf(e);
        // Other buttons leave the selection untouched.
        if (list == null || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        int index = rowAt(list, e.getPoint());
        // A press on an empty list clears the anchor, so the drag that follows selects nothing.
        if (index < 0) {
            anchor = -1;
            return;
        }
        // A shift-click extends from the existing anchor, as the list itself does.
        if (e.isShiftDown() && list.getAnchorSelectionIndex() >= 0) {
            anchor = list.getAnchorSelectionIndex();
        } else {
            anchor = index;
        }
        // Focus moves to the list so the keyboard acts on it afterwards.
        list.requestFocusInWindow();
        list.setSelectionInterval(anchor, index);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        JList<?> list = listOf(e);
        if (list == null || anchor < 0 || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        int index = rowAt(list, e.getPoint());
        // This happens only when the list became empty during the drag.
        if (index < 0) {
            return;
        }
        list.setSelectionInterval(anchor, index);
        list.ensureIndexIsVisible(index);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            anchor = -1;
        }
    }

    private static JList<?> listOf(MouseEvent e) {
        return e.getComponent() instanceof JList ? (JList<?>) e.getComponent() : null;
    }

    /**
     * The row under the point; above the first row gives the first, below the last gives the last.
     */
    private static int rowAt(JList<?> list, Point point) {
        int size = list.getModel().getSize();
        if (size == 0) {
            return -1;
        }
        if (point.y < 0) {
            return 0;
        }
        int index = list.locationToIndex(point);
        // A point past the rows, or one that locationToIndex cannot place, counts as the last row.
        return index < 0 ? size - 1 : index;
    }
}
