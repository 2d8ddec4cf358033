/*
 * Carries an index item and the scan item matched to it as a data-change event; accept routes it
 * to the visitor's ItemDataChangeEvent overload, and both items decide equality and the hash.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;

public class ItemDataChangeEvent implements ChangeEvent {

    private final IndexItemCommonEntry indexItem;

    private final ScanItem scanItem;

    /**
     * Both arguments are required; a null one throws IllegalArgumentException before any field is
     * assigned.
     */
    public ItemDataChangeEvent(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        if ( indexItem == null ) throw new IllegalArgumentException("indexItem null");
        if ( scanItem == null ) throw new IllegalArgumentException("scanItem null");
        this.indexItem = indexItem;
        this.scanItem = scanItem;
    }

    public IndexItemCommonEntry getIndexItem() {
        return indexItem;
    }

    public ScanItem getScanItem() {
        return scanItem;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(final Object o) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        final ItemDataChangeEvent that = (ItemDataChangeEvent)o;

        if( !indexItem.equals(that.indexItem) ) return false;
        if( !scanItem.equals(that.scanItem) ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Same 31-based mix as the other paired events: index hash 3 and scan hash 4 give 31 times
        // 3 plus 4, which is 97.
        int result = indexItem.hashCode();
        result = 31 * result + scanItem.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ItemDataChangeEvent{" +
            "itemIndex=" + indexItem +
            ", scanItem=" + scanItem +
        '}';
    }
}
