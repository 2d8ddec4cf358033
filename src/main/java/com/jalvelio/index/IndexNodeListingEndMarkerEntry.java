/*
 * Marker entry holding only a tree path, dispatched to the listing-end visit method of each
 * visitor kind. Changing its path yields a new marker because the path is its whole state.
 */
package com.jalvelio.index;

import com.jalvelio.common.treepath.TreePath;

public final class IndexNodeListingEndMarkerEntry extends AbstractIndexMarkerEntry {

    public IndexNodeListingEndMarkerEntry(TreePath path) {
        super(path);
    }
    
    @Override
    public IndexNodeListingEndMarkerEntry path(TreePath path) {
        return new IndexNodeListingEndMarkerEntry(path);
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
    public String toString() {
        return "IndexNodeListingEndMarkerEntry{" +
                "path=" + getPath() +
                '}';
    }
}
