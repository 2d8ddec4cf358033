package com.jalvelio.index;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

/**
 * This class defines the common data between individual index item entries and link index entries.
 */
abstract class AbstractIndexCommonEntry
        implements IndexCommonEntry
{
    /**
     * The full path of the item or link. Never null.
     */
    protected final TreePath path;

    protected final long changeTime;

    protected final long lastModified;

    protected final long lastAccessed;

    /**
     * Possibly an empty map, but may never be null.
     */
    protected final ExtraMap extra;

    /**
     * The state of this entry. Never null.
     */
    protected final IndexEntryState state;

    // Constructors

    AbstractIndexCommonEntry(final TreePath path,
                             final long changeTime,
                             final long lastModified,
                             final long lastAccessed,
                             final ExtraMap extra,
                             final IndexEntryState state)
    {
        // A missing path, state or extra map fails at construction, so the getters never return
        // null.
        this.path = Preconditions.checkNotNull(path, "path must have a value");
        this.changeTime = changeTime;
        this.lastModified = lastModified;
        this.lastAccessed = lastAccessed;
        this.state = Preconditions.checkNotNull(state, "state must have a value");
        this.extra = Preconditions.checkNotNull(extra, "extra must have a value");
    }

    // Strongly typed item entry properties

    /**
     * @return The name component of the stored path.
     */
    @Override
    public String getName()
    {
        // Delegates to the path, which the constructor guarantees is non-null.
        return path.getName();
    }

    /**
     * This value may never be null.
     */
    @Override
    public TreePath getPath()
    {
        return path;
    }

    @Override
    public long getChangeTime()
    {
        return changeTime;
    }

    @Override
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Not declared on IndexCommonEntry, so it is reachable only through the concrete types.
     */
    public long getLastAccessed()
    {
        return lastAccessed;
    }

    /**
     * May not be null, but could be empty.
     *
     * @return The extra data map stored for this item or link. (maybe empty, NEVER null)
     */
    @Override
    public ExtraMap getExtra()
    {
        return extra;
    }

    /**
     * @return The state of this entry, never null.
     */
    @Override
    public IndexEntryState getState()
    {
        return state;
    }
}
