package com.jalvelio.cache;

/**
 * Base of the entry readers handed out by {@link CacheReader}: besides reading footprints, each
 * reports its state and can be told that the caller is done with it, so the shared input is left
 * where the next entry starts.
 */
abstract class AbstractCacheEntryReader implements CacheEntryReader
{
    /**
     * Progress of an entry reader. DONE and ERROR are terminal: no footprint is read after them.
     */
    enum State
    {
        EXPECT_HEADER,
        EXPECT_FOOTPRINTS,
        DONE,
        ERROR;

        /**
         * True for both DONE and ERROR, so a failed entry stops reading just as a finished one
         * does.
         */
        boolean isTerminal()
        {
            return this == DONE || this == ERROR;
        }
    }

    /**
     * Lets the cache reader tell a finished or failed entry from one still being read.
     */
    abstract State getState();

    /**
     * Called by the cache reader before it reads the next entry; moves the input past this
     * entry, or sets the state to ERROR when that fails.
     */
    abstract void entryCompleted();
}
