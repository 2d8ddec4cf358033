/*
 * Carries an index item and its matched scan item as a metadata-change event, routed by accept to
 * the visitor's ItemMetaChangeEvent overload; equality and hashing use both items.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;

import static com.google.common.base.Preconditions.checkNotNull;

public class ItemMetaChangeEvent implements ChangeEvent {

    private final IndexItemCommonEntry indexItem;

    private final ScanItem scanItem;

    /**
     * Guava's checkNotNull throws NullPointerException with the given name as message, unlike the
     * IllegalArgumentException used by some sibling events; its return value is ignored here and
     * the fields are assigned afterwards.
     */
    public ItemMetaChangeEvent(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        checkNotNull(indexItem, "indexItem");
        checkNotNull(scanItem, "scanItem");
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

        final ItemMetaChangeEvent that = (ItemMetaChangeEvent)o;

        if( !indexItem.equals(that.indexItem) ) return false;

        // Reached only when the index items match, so the scan items decide the result.
        return scanItem.equals(that.scanItem);
    }

    @Override
    public int hashCode() {
        int result = indexItem.hashCode();
        result = 31 * result + scanItem.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ItemMetaChangeEvent{" +
            "indexItem=" + indexItem +
            ", scanItem=" + scanItem +
        '}';
    }
}
