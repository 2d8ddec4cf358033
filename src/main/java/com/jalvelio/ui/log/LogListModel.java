package com.jalvelio.ui.log;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model for log lines that can be filled in bulk without telling the list about each row.
 * {@link #clear()} and {@link #addFast(Object)} change the rows silently, and may run on a
 * background thread; {@link #updateAll()} then tells the views once, on the UI thread.
 *
 * @param <E> the row type
 */
public class LogListModel<E> extends AbstractListModel<E> {
    private static final long serialVersionUID = 1L;

    /**
     * Every access below locks rows itself.
     */
    private final List<E> rows = new ArrayList<>();

    /**
     * The row count the views were last told about; getSize answers with it so a view never asks
     * for a row that it has not been told of.
     */
    private int publishedSize;

    @Override
    public int getSize() {
        synchronized (rows) {
            // Taking the smaller size also covers rows cleared in the background but not yet
            // published.
            return Math.min(publishedSize, rows.size());
        }
    }

    @Override
    public E getElementAt(int index) {
        synchronized (rows) {
            // A view may still ask for a published row that a background clear has removed. It
            // gets null instead of an exception.
            if (index >= rows.size()) {
                return null;
            }
            return rows.get(index);
        }
    }

    /**
     * Appends a row without notifying the views.
     */
    public void addFast(E element) {
        synchronized (rows) {
            rows.add(element);
        }
    }

    /**
     * Removes every row without notifying the views.
     */
    public void clear() {
        synchronized (rows) {
            rows.clear();
        }
    }

    /**
     * Removes every row and notifies the views.
     */
    public void removeAllElements() {
        clear();
        updateAll();
    }

    /**
     * Tells the views about every change made since the last notification.
     */
    public void updateAll() {
        int oldSize;
        int newSize;
        // The sizes are swapped under the lock, and the events fire outside it.
        synchronized (rows) {
            oldSize = publishedSize;
            newSize = rows.size();
            publishedSize = newSize;
        }
        if (newSize < oldSize) {
            fireIntervalRemoved(this, newSize, oldSize - 1);
        } else if (newSize > oldSize) {
            fireIntervalAdded(this, oldSize, newSize - 1);
        }
        // Example: going from 10 rows to 4 fires a removal of 4..9 and a change of 0..3, since the
        // surviving rows may hold new text.
        int common = Math.min(oldSize, newSize);
        if (common > 0) {
            fireContentsChanged(this, 0, common - 1);
        }
    }
}
