/*
 * Wraps an iterator and yields only elements strictly greater, by the given comparator, than the
 * last one yielded, dropping duplicates and elements that go backwards. hasNext reads ahead and
 * buffers one accepted element, which next hands out and then clears.
 */
package com.jalvelio.selection.basic;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

class StrictlyMonotonicIterator<T> implements Iterator<T> {
    private final Iterator<T> origin;
    private final Comparator<T> comparator;
    /**
     * Last element accepted; later elements must compare above it.
     */
    private T seen;
    /**
     * Element buffered by hasNext and not yet returned; null means none is buffered.
     */
    private T recent;

    public StrictlyMonotonicIterator(Iterator<T> iterator, Comparator<T> comparator) {
        origin = iterator;
        this.comparator = comparator;
    }

    @Override
    public boolean hasNext() {
        if (recent == null) {
            // skip elements that are not strictly greater than the last one accepted
            while (origin.hasNext()) {
                T next = origin.next();
                // With input 1, 3, 2, 3, 5 only 1, 3 and 5 pass.
                if (seen == null || (comparator.compare(seen, next) < 0)) {
                    seen = next;
                    recent = next;
                    break;
                }
            }
        }
        return recent != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T result = recent;
        recent = null;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
