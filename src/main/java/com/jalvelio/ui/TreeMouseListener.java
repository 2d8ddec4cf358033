package com.jalvelio.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class TreeMouseListener extends MouseAdapter {
    @FunctionalInterface
    public interface Perform {
        /**
         * @param x screen X coordinate.
         * @param y screen Y coordinate.
         * @param node model object associated with the tree path.
         */
        void showContextMenu(final int x, final int y, final Object node);
    }
    private final JTree tree;
    private final Perform perform;

    /**
     * @param tree     JTree
     * @param perform  callback to call when the context menu is requested
     */
    public TreeMouseListener(final JTree tree,
                             final Perform perform) {
        this.tree = tree;
        this.perform = perform;
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        final int x = e.getX();
        final int y = e.getY();
        // A press below the last row leaves the selection unchanged; otherwise the nearest row is
        // selected.
        if (validRowSelection(y)) {
            tree.setSelectionRow(tree.getClosestRowForLocation(x, y));
        }
    }
    @Override
    public void mouseReleased(final MouseEvent e) {
        // The context menu is shown only on release of the right button.
        if (!SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        final int x = e.getX();
        final int y = e.getY();
        if (validRowSelection(y)) {
            tree.setSelectionRow(tree.getClosestRowForLocation(x,y));
            final TreePath path = tree.getSelectionPath();
            perform.showContextMenu(x, y,path.getLastPathComponent());
        }
    }

    /**
     * @param y y coordinate within the tree
     * @return true  if there is a row at give y position
     */
    private boolean validRowSelection(final int y) {
        final int rows = tree.getRowCount();
        // Assumes a fixed row height. For example, 10 rows of 20 px accept y up to 200.
        final int totalRowHeight = rows * tree.getRowHeight();
        return y <= totalRowHeight;
    }
}
