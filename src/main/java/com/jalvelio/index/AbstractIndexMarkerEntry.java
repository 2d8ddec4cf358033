package com.jalvelio.index;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

/**
 * Augments the basic {@link IndexMarkerEntry} interface with an immutable path
 * alongside a correct equals and hash code implementation.
 */
abstract class AbstractIndexMarkerEntry
        implements IndexMarkerEntry
{
    private final TreePath path;

    /**
     * The path is checked here so getName, equals and hashCode can use it without null checks.
     */
    public AbstractIndexMarkerEntry(final TreePath path)
    {
        Preconditions.checkNotNull(path, "path must have a value");
        this.path = path;
    }

    /**
     * @return The name portion of the known item path
     */
    @Override
    public String getName()
    {
        return path.getName();
    }

    /**
     * This value may never be null.
     *
     * @return The path field given in the constructor
     */
    @Override
    public TreePath getPath()
    {
        return path;
    }

    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
            return true;
        // Exact class comparison keeps two marker kinds with the same path unequal.
        if(o == null || getClass() != o.getClass())
            return false;

        final AbstractIndexMarkerEntry that = (AbstractIndexMarkerEntry) o;

        if(!path.equals(that.path))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the path, matching equals, which compares only the path.
        return path.hashCode();
    }
}
