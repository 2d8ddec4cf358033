/*
 * Peekable view of an iterator: current holds the element last taken from it, and is null once the
 * iterator is exhausted.
 */
package com.jalvelio.backup;

import java.util.Iterator;

/**
 * Generic cursor of an iterator.
 */
class Cursor<T> {
    private final Iterator<T> iterator;
    private T current;

    /**
     * Loads the first element at once, so an empty iterator starts out finished.
     */
    Cursor(Iterator<T> iterator) {
        this.iterator = iterator;
        advance();
    }

    /**
     * An iterator that yields a null element also reads as finished at that point.
     */
    public boolean isFinished() {
        return current == null;
    }

    public T current() {
        return current;
    }

    public void advance() {
        if (iterator.hasNext()) {
            current = iterator.next();
        }
        else {
            current = null;
        }
    }
}
