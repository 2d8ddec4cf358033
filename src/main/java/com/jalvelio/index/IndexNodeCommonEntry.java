/*
 * Immutable index record for a node: an integer id plus the path, timestamps, extra map and state
 * held by AbstractIndexCommonEntry. Each copy method returns a new instance with one field
 * replaced, so the same entry can be shared while variants are derived from it. All construction
 * funnels through the private constructor, which rejects the CHANGED state for nodes. The accept
 * overloads hand the entry to the node-specific visit method of each visitor kind.
 */
package com.jalvelio.index;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

public final class IndexNodeCommonEntry extends AbstractIndexCommonEntry
        implements IndexNodeEntryId {
    
    /**
     * Id given by the id-less constructor; id(int) produces a copy that carries a real one.
     */
    public static final int UNKNOWN_ID = -1;
    
    private final int id;
    
    public IndexNodeCommonEntry(TreePath path, long changeTime, long lastModified, long lastAccessed, ExtraMap extra) {
        this(UNKNOWN_ID, path, changeTime, lastModified, lastAccessed, extra, IndexEntryState.UNCHANGED);
    }
    
    public IndexNodeCommonEntry(int id, TreePath path, long changeTime, long lastModified, long lastAccessed, ExtraMap extra) {
        this(id, path, changeTime, lastModified, lastAccessed, extra, IndexEntryState.UNCHANGED);
    }
    
    /**
     * Every other constructor and copy method ends here, so this is the single guard: building a
     * node in CHANGED state throws IllegalArgumentException.
     */
    private IndexNodeCommonEntry(int id, TreePath path, long changeTime, long lastModified, long lastAccessed, ExtraMap extra, IndexEntryState state) {
        super(path, changeTime, lastModified, lastAccessed, extra, state);
        Preconditions.checkArgument(state != IndexEntryState.CHANGED, "Node state may never be: changed");
        
        this.id = id;
    }
    
    /**
     * Goes through the six-argument constructor, so the copy's state is reset to UNCHANGED instead
     * of carried over as the other copy methods do.
     */
    public IndexNodeCommonEntry id(int id) {
        return new IndexNodeCommonEntry(id, path, changeTime, lastModified, lastAccessed, extra);
    }
    
    @Override
    public IndexNodeCommonEntry extra(ExtraMap extra) {
        return new IndexNodeCommonEntry(id, path, changeTime, lastModified, lastAccessed, extra, state);
    }
    
    @Override
    public IndexNodeCommonEntry state(IndexEntryState state) {
        // The new state is not taken as given but derived from this.state.changeTo(state); if that
        // transition yields CHANGED, the private constructor throws.
        return new IndexNodeCommonEntry(id, path, changeTime, lastModified, lastAccessed, extra, this.state.changeTo(state));
    }
    
    @Override
    public IndexNodeCommonEntry path(TreePath path) {
        return new IndexNodeCommonEntry(id, path, changeTime, lastModified, lastAccessed, extra, state);
    }
    
    @Override
    public IndexNodeCommonEntry lastModified(long lastModified) {
        return new IndexNodeCommonEntry(id, path, changeTime, lastModified, lastAccessed, extra, state);
    }
    
    public IndexNodeCommonEntry lastAccessed(long lastAccessed) {
        return new IndexNodeCommonEntry(id, path, changeTime, lastModified, lastAccessed, extra, state);
    }
    
    @Override
    public int getId() {
        return id;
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
    public void accept(CommonIndexEntryVisitor visitor) {
        visitor.visit(this);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        IndexNodeCommonEntry that = (IndexNodeCommonEntry) o;

        if (lastModified != that.lastModified) return false;
        if (lastAccessed != that.lastAccessed) return false;
        if (state != that.state) return false;
        if (!path.equals(that.path)) return false;
        if (!extra.equals(that.extra)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields as equals with the usual 31 multiplier, folding each long's
        // high 32 bits into its low half by XOR, so equal entries hash alike.
        int result = path.hashCode();
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + (int) (lastAccessed ^ (lastAccessed >>> 32));
        result = 31 * result + extra.hashCode();
        result = 31 * result + state.hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        // Output spans several lines, one field per line.
        return "IndexNodeCommonEntry{" +
                "id=" + id + ",\n" +
                " path=" + path + ",\n" + 
                " changeTime=" + changeTime + ",\n" +
                " lastModified=" + lastModified + ",\n" +
                " lastAccessed=" + lastAccessed + ",\n" +
                " extra=" + extra + ",\n" +
                " state=" + state +
                '}';
    }
}
