/*
 * Marker entry for the start of a node listing that carries an extra map in addition to its path.
 * Like the other entries it is immutable: path(...) and extra(...) each return a new marker with
 * one value swapped. Equality and hashing add the extra map to whatever the marker superclass
 * compares.
 */
package com.jalvelio.index;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

public final class IndexNodeListingStartMarkerEntry extends AbstractIndexMarkerEntry {

    private final ExtraMap extra;

    public IndexNodeListingStartMarkerEntry(TreePath path, ExtraMap extra) {
        super(path);
        // Rejected at construction so equals, hashCode and toString can use extra without null
        // checks.
        Preconditions.checkNotNull(extra, "extra");
        this.extra = extra;
    }

    public ExtraMap getExtra() {
        return extra;
    }
    
    @Override
    public IndexNodeListingStartMarkerEntry path(TreePath path) {
        return new IndexNodeListingStartMarkerEntry(path, extra);
    }

    /**
     * Keeps the current path and swaps only the extra map.
     */
    public IndexNodeListingStartMarkerEntry extra(ExtraMap extra) {
        return new IndexNodeListingStartMarkerEntry(getPath(), extra);
    }

    @Override
    public void accept(IndexEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean accept(BooleanIndexEntryVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public int accept(IntegerIndexEntryVisitor visitor) {
        return visitor.visit(this);
    }
    
    @Override
    public <T> T accept(ObjectIndexEntryVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndexNodeListingStartMarkerEntry)) return false;
        if (!super.equals(o)) return false;

        IndexNodeListingStartMarkerEntry that = (IndexNodeListingStartMarkerEntry) o;

        if (!extra.equals(that.extra)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash so the fields compared by super.equals also feed the
        // hash, keeping it consistent with equals.
        int result = super.hashCode();
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "IndexNodeListingStartMarkerEntry{" +
                "path=" + getPath() +
                ",\n extra=" + extra +
                '}';
    }
}
