/*
 * Pairs an index entry with the scan entry found for it as an unchanged event, routed to the
 * visitor's NoChangeEvent overload.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.scan.ScanEntry;

import static com.google.common.base.Preconditions.checkNotNull;

public class NoChangeEvent implements ChangeEvent {

    private final IndexEntry indexEntry;
    private final ScanEntry scanEntry;

    public NoChangeEvent(IndexEntry indexEntry, ScanEntry scanEntry) {
        checkNotNull( indexEntry, "indexEntry" );
        checkNotNull( scanEntry, "scanEntry" );
        this.indexEntry = indexEntry;
        this.scanEntry = scanEntry;
    }

    public IndexEntry getIndexEntry() {
        return indexEntry;
    }

    public ScanEntry getScanEntry() {
        return scanEntry;
    }

    @Override
    public void accept( final ChangeEventVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public boolean equals( final Object o ) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        final NoChangeEvent that = (NoChangeEvent)o;

        // Only the scan entry is compared, and hashCode uses only it too, so two events with equal
        // scan entries but different index entries are equal; the two methods stay consistent with
        // each other.
        return scanEntry.equals( that.scanEntry );
    }

    @Override
    public int hashCode() {
        return scanEntry.hashCode();
    }

    @Override
    public String toString() {
        // Prints just the paths of both entries rather than their full string forms.
        return "NoChangeEvent{" +
            "indexEntry=" + indexEntry.getPath() +
            ", scanEntry=" + scanEntry.getPath() +
        '}';
    }
}
