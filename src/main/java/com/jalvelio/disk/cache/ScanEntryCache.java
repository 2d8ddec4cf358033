/*
 * Contract for a sink that may move lists of scan entries out of memory and hand them back later
 * through iteration. It comes with a disabled variant that caches nothing.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanEntry;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Recipient of scan entries. Decides which entry lists are cached or
 * disables caching entirely.
 */
public interface ScanEntryCache extends Iterable<ScanEntry>, AutoCloseable {

    /**
     * Lets the producer ask, list by list, whether that list should be handed to cache().
     */
    boolean shouldCache(List<ScanEntry> entries);

    boolean isCached();

    int getCachedCount();

    /**
     * Submits new scan entry data.
     */
    void cache(TreePath containerPath, List<ScanEntry> entryList);

    /**
     * Releases the cached data.
     */
    @Override
    void close();

    /**
     * Null object for callers that must hold a cache. Nothing is ever cached, cache() drops its
     * input and iteration is empty. close() does nothing, so it can be called any number of times.
     */
    static ScanEntryCache disabled() {
        return new ScanEntryCache() {

            @Override
            public boolean shouldCache(List<ScanEntry> entries) {
                return false;
            }

            @Override
            public boolean isCached() {
                return false;
            }

            @Override
            public int getCachedCount() {
                return 0;
            }

            @Override
            public void cache(TreePath container, List<ScanEntry> entries) {

            }

            @Nonnull
            @Override
            public Iterator<ScanEntry> iterator() {
                return Collections.emptyIterator();
            }

            @Override
            public void close() {

            }

        };
    }

}
