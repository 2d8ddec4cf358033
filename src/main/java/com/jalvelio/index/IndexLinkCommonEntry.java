package com.jalvelio.index;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

/**
 * Like {@link IndexItemCommonEntry}, {@link IndexLinkCommonEntry} instances are immutable!
 */
public final class IndexLinkCommonEntry
        extends AbstractIndexCommonEntry
{
    /**
     * Marks whether the target of a link is an item or a node entry.
     *
     * The value {@code NODE} is the default value when constructing a link instance without a type.
     */
    public enum LinkType
    {
        ITEM, NODE
    }

    /**
     * The type of the link target as either {@code ITEM} or {@code NODE}.
     */
    private final LinkType linkType;

    /**
     * The link type defaults to {@link LinkType#NODE}, the state to {@link IndexEntryState#UNCHANGED}.
     */
    public IndexLinkCommonEntry(final TreePath path,
                                final long changeTime,
                                final long lastModified,
                                final long lastAccessed,
                                final ExtraMap extra)
    {
        // Defaults to a NODE link in state UNCHANGED.
        this(LinkType.NODE, path, changeTime, lastModified, lastAccessed, extra, IndexEntryState.UNCHANGED);
    }

    /**
     * A link with the state {@link IndexEntryState#UNCHANGED}.
     *
     * @param linkType The link type can be either {@link LinkType#ITEM} or {@link LinkType#NODE}
     * @param path The path of the link.
     * @param changeTime The change time.
     * @param lastModified The last modification time.
     * @param lastAccessed The last access time.
     * @param extra A map with extra attributes
     */
    public IndexLinkCommonEntry(final LinkType linkType,
                                final TreePath path,
                                final long changeTime,
                                final long lastModified,
                                final long lastAccessed,
                                final ExtraMap extra)
    {
        this(linkType, path, changeTime, lastModified, lastAccessed, extra, IndexEntryState.UNCHANGED);
    }

    private IndexLinkCommonEntry(final LinkType linkType,
                                 final TreePath path,
                                 final long changeTime,
                                 final long lastModified,
                                 final long lastAccessed,
                                 final ExtraMap extra,
                                 final IndexEntryState state)
    {
        super(path, changeTime, lastModified, lastAccessed, extra, state);
        // CHANGED is the only state a link refuses; this check also runs for every copy.
        Preconditions.checkArgument(state != IndexEntryState.CHANGED, "Link state may never be: changed");
        // Checked after the super call, so a null path or state is reported first.
        this.linkType = Preconditions.checkNotNull(linkType);
    }

    @Override
    public IndexLinkCommonEntry extra(ExtraMap extra)
    {
        return new IndexLinkCommonEntry(this.linkType, this.path, this.changeTime, this.lastModified, this.lastAccessed, extra, this.state);
    }

    @Override
    public IndexLinkCommonEntry state(IndexEntryState state)
    {
        // Goes through changeTo, so a new state never lowers an error of higher severity; a result
        // of CHANGED fails the check above.
        return new IndexLinkCommonEntry(this.linkType, this.path, this.changeTime, this.lastModified, this.lastAccessed, this.extra, this.state.changeTo(state));
    }

    @Override
    public IndexLinkCommonEntry path(TreePath path)
    {
        return new IndexLinkCommonEntry(this.linkType, path, this.changeTime, this.lastModified, this.lastAccessed, this.extra, this.state);
    }

    @Override
    public IndexLinkCommonEntry lastModified(long lastModified)
    {
        return new IndexLinkCommonEntry(this.linkType, this.path, this.changeTime, lastModified, this.lastAccessed, this.extra, this.state);
    }

    public IndexLinkCommonEntry lastAccessed(long lastAccessed)
    {
        return new IndexLinkCommonEntry(this.linkType, this.path, this.changeTime, this.lastModified, lastAccessed, this.extra, this.state);
    }

    public IndexLinkCommonEntry linkType(LinkType linkType)
    {
        return new IndexLinkCommonEntry(linkType, this.path, this.changeTime, this.lastModified, this.lastAccessed, this.extra, this.state);
    }

    public LinkType getLinkType()
    {
        return linkType;
    }

    @Override
    public void accept(IndexEntryVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public boolean accept(BooleanIndexEntryVisitor visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public int accept(final IntegerIndexEntryVisitor visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(ObjectIndexEntryVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public void accept(CommonIndexEntryVisitor visitor)
    {
        visitor.visit(this);
    }

    /**
     * Equality is defined by more than just the path of a link.
     */
    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        final IndexLinkCommonEntry that = (IndexLinkCommonEntry) o;

        // As with items, changeTime is not part of equality.
        if(linkType != that.linkType)
            return false;

        if(lastModified != that.lastModified)
            return false;
        if(lastAccessed != that.lastAccessed)
            return false;
        if(state != that.state)
            return false;

        if(!path.equals(that.path))
            return false;
        if(!extra.equals(that.extra))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        // Uses the same fields as equals, with changeTime left out of both.
        result = linkType.hashCode();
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
        // The printed name differs from the class name.
        return "LinkIndexCommonEntry{" +
                "linkType=" + linkType +
                ",\n path=" + path +
                ",\n changeTime=" + changeTime +
                ",\n lastModified=" + lastModified +
                ",\n lastAccessed=" + lastAccessed +
                ",\n extra=" + extra +
                ",\n state=" + state +
                '}';
    }
}
