/*
 * Wraps one index entry, not a scan entry, as a removed-change event; accept routes it to the
 * visitor's RemovedChangeEvent overload, and equality and hashing come from that entry alone.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexEntry;

public class RemovedChangeEvent implements ChangeEvent {

    private final IndexEntry indexEntry;

    /**
     * A null entry throws IllegalArgumentException, so equals, hashCode and toString can use the
     * field unchecked.
     */
    public RemovedChangeEvent(IndexEntry indexEntry) {
        if (indexEntry == null) throw new IllegalArgumentException("indexEntry null");
        this.indexEntry = indexEntry;
    }

    public IndexEntry getIndexEntry() {
        return indexEntry;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals( final Object o ) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        final RemovedChangeEvent that = (RemovedChangeEvent)o;

        if( !indexEntry.equals( that.indexEntry ) ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return indexEntry.hashCode();
    }

    @Override
    public String toString() {
        return "RemovedChangeEvent{" +
            "indexEntry=" + indexEntry +
        '}';
    }
}
