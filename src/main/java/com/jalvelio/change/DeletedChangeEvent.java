/*
 * Wraps one scan entry as a deleted-change event; accept dispatches to the visitor's
 * DeletedChangeEvent overload, and equals and hashCode use only that entry, so two events for
 * equal entries are interchangeable in sets.
 */
package com.jalvelio.change;

import com.jalvelio.scan.ScanEntry;

public class DeletedChangeEvent implements ChangeEvent {

    private final ScanEntry scanEntry;

    /**
     * Rejects null with IllegalArgumentException so the field is always set for equals, hashCode
     * and toString.
     */
    public DeletedChangeEvent(ScanEntry scanEntry) {
        if (scanEntry == null) throw new IllegalArgumentException("scanEntry null");
        this.scanEntry = scanEntry;
    }

    public ScanEntry getScanEntry() {
        return scanEntry;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals( final Object o ) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        final DeletedChangeEvent that = (DeletedChangeEvent)o;

        if( !scanEntry.equals( that.scanEntry ) ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return scanEntry.hashCode();
    }

    @Override
    public String toString() {
        return "DeletedChangeEvent{" +
            "scanEntry=" + scanEntry +
        '}';
    }
}
