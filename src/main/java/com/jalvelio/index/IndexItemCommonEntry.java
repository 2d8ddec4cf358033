/*
 * Holds one immutable index entry for an item: an id, scanned size, data format and thumbprint on
 * top of the path, times, extra map and state kept by AbstractIndexCommonEntry. Every copy method
 * builds a new instance through the private constructor, so the same null and id checks guard each
 * copy. state() merges the new state through IndexEntryState.changeTo rather than overwriting it.
 * The accept overloads hand this entry to the matching visitor method, and equals and hashCode
 * cover every field but changeTime.
 */
package com.jalvelio.index;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

/**
 * Instances of this class are immutable; every change creates a new instance.
 */
public class IndexItemCommonEntry
        extends AbstractIndexCommonEntry
{
    public static final int UNKNOWN_ID = -1;

    /**
     * Must be zero or more; the private constructor rejects anything else.
     */
    private final int id;

    private final long scannedSize;

    /**
     * Never null; any string is accepted, such as a CommonDataFormats constant.
     */
    private final String dataFormat;

    /**
     * Never null, checked in the constructor.
     */
    private final Thumbprint thumbprint;

    // Constructors

    /**
     * A convenience constructor. The state of the created
     * entry will be set to {@link IndexEntryState#CHANGED}.
     */
    public IndexItemCommonEntry(final int id,
                                final TreePath path,
                                final long changeTime,
                                final long lastModified,
                                final long lastAccessed,
                                final long scannedSize,
                                final String dataType,
                                final Thumbprint thumbprint,
                                final ExtraMap extra)
    {
        // The dataType argument becomes the dataFormat field, and the state starts as CHANGED.
        this(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataType, thumbprint, extra, IndexEntryState.CHANGED);
    }

    private IndexItemCommonEntry(final int id,
                                 final TreePath path,
                                 final long changeTime,
                                 final long lastModified,
                                 final long lastAccessed,
                                 final long scannedSize,
                                 final String dataFormat,
                                 final Thumbprint thumbprint,
                                 final ExtraMap extra,
                                 final IndexEntryState state)
    {
        // The superclass checks path, state and extra for null first, so a null there throws
        // NullPointerException before the id is looked at.
        super(path, changeTime, lastModified, lastAccessed, extra, state);

        // A negative id throws IllegalArgumentException here; since every copy method routes
        // through this constructor, id(-5) fails the same way as creation does.
        Preconditions.checkArgument(id >= 0, "id must be non-negative");

        this.id             = id;
        this.scannedSize    = scannedSize;
        this.dataFormat     = Preconditions.checkNotNull(dataFormat, "dataFormat must have a value");
        this.thumbprint     = Preconditions.checkNotNull(thumbprint, "thumbprint must have a value");
    }

    /**
     * @return A copy of this entry with the given id assigned.
     */
    public IndexItemCommonEntry id(final int id)
    {
        // Copies every other field unchanged, including the state, which here skips changeTo.
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, state);
    }

    /**
     * @return A copy of this entry with the given path assigned.
     */
    @Override
    public IndexItemCommonEntry path(final TreePath path)
    {
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, state);
    }

    @Override
    public IndexItemCommonEntry lastModified(long lastModified)
    {
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, state);
    }

    public IndexItemCommonEntry lastAccessed(long lastAccessed)
    {
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, state);
    }

    public IndexItemCommonEntry scannedSize(long scannedSize)
    {
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, state);
    }

    public IndexItemCommonEntry dataFormat(String dataFormat)
    {
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, state);
    }

    public IndexItemCommonEntry thumbprint(Thumbprint thumbprint)
    {
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, state);
    }

    @Override
    public IndexItemCommonEntry extra(ExtraMap extra)
    {
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, state);
    }

    @Override
    public IndexItemCommonEntry state(IndexEntryState state)
    {
        // Unlike the other copies, the new state goes through changeTo, so a lower-severity error
        // cannot replace a worse one: with this.state ADDED_PROCESS_ERROR,
        // state(CHANGED_META_ERROR) keeps ADDED_PROCESS_ERROR, while state(UNCHANGED) replaces it.
        return new IndexItemCommonEntry(id, path, changeTime, lastModified, lastAccessed, scannedSize, dataFormat, thumbprint, extra, this.state.changeTo(state));
    }

    public int getId()
    {
        return id;
    }

    public long getScannedSize()
    {
        return scannedSize;
    }

    public String getDataFormat()
    {
        return dataFormat;
    }

    public Thumbprint getThumbprint()
    {
        return thumbprint;
    }

    @Override
    public void accept(final IndexEntryVisitor visitor)
    {
        // Passing this, typed as IndexItemCommonEntry, picks the visitor's item overload at
        // compile time; the four other accept methods do the same for their visitor kinds.
        visitor.visit(this);
    }

    @Override
    public boolean accept(final BooleanIndexEntryVisitor visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public int accept(final IntegerIndexEntryVisitor visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(final ObjectIndexEntryVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public void accept(CommonIndexEntryVisitor visitor)
    {
        visitor.visit(this);
    }

    // Boilerplate

    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        final IndexItemCommonEntry that = (IndexItemCommonEntry) o;

        // changeTime is never compared, so two entries that differ only in changeTime are equal.
        if(id != that.id)
            return false;
        if(lastModified != that.lastModified)
            return false;
        if(lastAccessed != that.lastAccessed)
            return false;
        if(state != that.state)
            return false;
        if(!path.equals(that.path))
            return false;

        if(scannedSize != that.scannedSize)
            return false;
        if(!dataFormat.equals(that.dataFormat))
            return false;
        if(!thumbprint.equals(that.thumbprint))
            return false;
        if(!extra.equals(that.extra))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = id;
        // Each long is folded to an int by XOR of its high and low halves: scannedSize
        // 0x1_0000_0002 gives 0x1_0000_0002 ^ 0x1 = 0x1_0000_0003, which casts to 3.
        result = 31 * result + (int) (scannedSize ^ (scannedSize >>> 32));
        result = 31 * result + dataFormat.hashCode();
        result = 31 * result + thumbprint.hashCode();
        // changeTime is left out here just as in equals, so entries that are equal always get
        // equal hashes.
        result = 31 * result + path.hashCode();
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + (int) (lastAccessed ^ (lastAccessed >>> 32));
        result = 31 * result + extra.hashCode();
        result = 31 * result + state.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // Unlike equals, the text includes changeTime, and each field after id starts on its own
        // line.
        return "IndexItemCommonEntry{" +
                "id=" + id +
                ",\n scannedSize=" + scannedSize +
                ",\n dataFormat=" + dataFormat +
                ",\n thumbprint=" + thumbprint +
                ",\n path=" + path +
                ",\n changeTime=" + changeTime +
                ",\n lastModified=" + lastModified +
                ",\n lastAccessed=" + lastAccessed +
                ",\n extra=" + extra +
                ",\n state=" + state +
                '}';
    }
}
