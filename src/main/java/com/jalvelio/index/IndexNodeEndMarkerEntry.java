/*
 * Marker entry holding only a tree path, with no timestamps, extra data or state. The accept
 * overloads route it to the node-end visit method of each visitor kind.
 */
package com.jalvelio.index;

import com.jalvelio.common.treepath.TreePath;

public final class IndexNodeEndMarkerEntry extends AbstractIndexMarkerEntry {

    public IndexNodeEndMarkerEntry(TreePath path) {
        super(path);
    }
    
    @Override
    public IndexNodeEndMarkerEntry path(TreePath path) {
        return new IndexNodeEndMarkerEntry(path);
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
        return "IndexNodeEndMarkerEntry{" +
                "path=" + getPath() +
                '}';
    }
}
