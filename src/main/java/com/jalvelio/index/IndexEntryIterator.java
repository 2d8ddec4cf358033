/*
 * Iterator over index entries that also reports the last-modified timestamp resolution of the
 * index it reads.
 */
package com.jalvelio.index;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface IndexEntryIterator extends Iterator<IndexEntry> {
    /**
     * Shared empty iterator: hasNext is false, next throws NoSuchElementException, and the
     * resolution is the default of 1000.
     */
    public static IndexEntryIterator EMPTY = new IndexEntryIterator() {

        @Override
        public int getIndexLastModifiedResolution() {
            return IndexHeaderUtil.DEFAULT_LAST_MODIFIED_RESOLUTION;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public IndexEntry next() {
            throw new NoSuchElementException();
        }
    };

    public int getIndexLastModifiedResolution();
}
