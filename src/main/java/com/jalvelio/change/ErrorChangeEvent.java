/*
 * Pairs a scan error with the index entry it concerns, if any, and dispatches to the visitor's
 * ErrorChangeEvent overload; both fields take part in equality and hashing.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.scan.ScanError;

import java.util.Optional;

public class ErrorChangeEvent implements ChangeEvent {

    private final Optional<IndexEntry> indexEntry;
    private final ScanError scanError;

    /**
     * Takes an empty Optional, not null, to mean there is no index entry; passing null for either
     * argument throws IllegalArgumentException.
     */
    public ErrorChangeEvent(Optional<IndexEntry> indexEntry, ScanError scanError) {
        if ( indexEntry == null ) throw new IllegalArgumentException("indexEntry null");
        if ( scanError == null ) throw new IllegalArgumentException("scanError null");
        this.indexEntry = indexEntry;
        this.scanError = scanError;
    }

    public Optional<IndexEntry> getIndexEntry() {
        return indexEntry;
    }

    public ScanError getScanError() {
        return scanError;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(final Object o) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        final ErrorChangeEvent that = (ErrorChangeEvent)o;

        if( !scanError.equals(that.scanError) ) return false;
        if( !indexEntry.equals(that.indexEntry) ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Computes 31 times the index hash plus the error hash, so hashes 2 and 5 give 67; equals
        // checks the same two fields.
        int result = indexEntry.hashCode();
        result = 31 * result + scanError.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ErrorChangeEvent{" +
            "indexEntry=" + indexEntry +
            ", scanError=" + scanError +
        '}';
    }
}
