package com.jalvelio.index;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;

/**
 * The common core of index entries that carry times, extra data and a state.
 */
public interface IndexCommonEntry
        extends IndexEntry
{
    /**
     * Narrows the return type so a path change keeps the common entry type.
     */
    @Override
    IndexCommonEntry path(final TreePath path);

    long getChangeTime();

    long getLastModified();

    ExtraMap getExtra();

    IndexEntryState getState();

    /**
     * @return the entry with the new last modified time given.
     */
    IndexCommonEntry lastModified(long lastModified);

    /**
     * @return the entry with the 'extra' specified.
     */
    IndexCommonEntry extra(ExtraMap extra);

    /**
     * @return the entry with the 'state' given.
     */
    IndexCommonEntry state(IndexEntryState state);

    /**
     * Lets callers handle items, links and nodes without handling the marker entries.
     */
    void accept(CommonIndexEntryVisitor visitor);
}
