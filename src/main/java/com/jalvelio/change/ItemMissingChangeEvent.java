/*
 * Records an index item, its scan item and a non-empty set of channel UUIDs as a missing-item
 * event, routed to the visitor's ItemMissingChangeEvent overload; all three values decide equality
 * and the hash.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;

import java.util.Set;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class ItemMissingChangeEvent implements ChangeEvent {

    private final IndexItemCommonEntry indexItem;

    private final ScanItem scanItem;

    private final Set<UUID> channelIds;

    public ItemMissingChangeEvent(
        IndexItemCommonEntry indexItem,
        ScanItem scanItem,
        Set<UUID> channelIds
    ) {
        // Each checkNotNull returns its argument, so validation and assignment happen in one step;
        // a null throws NullPointerException.
        this.indexItem = checkNotNull(indexItem, "indexItem");
        this.scanItem = checkNotNull(scanItem, "scanItem");
        this.channelIds = checkNotNull(channelIds, "channelIds");
        // Checked after assignment, yet an empty set still aborts construction with
        // IllegalArgumentException, so no event carries zero channel ids.
        checkArgument(!channelIds.isEmpty(), "channelIds empty");
    }

    public IndexItemCommonEntry getIndexItem() {
        return indexItem;
    }

    public ScanItem getScanItem() {
        return scanItem;
    }

    /**
     * Returns the same set instance the constructor received.
     */
    public Set<UUID> getChannelIds() {
        return channelIds;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals( final Object o ) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        final ItemMissingChangeEvent that = (ItemMissingChangeEvent)o;

        if( !indexItem.equals( that.indexItem ) ) return false;
        if( !scanItem.equals( that.scanItem ) ) return false;

        return channelIds.equals( that.channelIds );
    }

    @Override
    public int hashCode() {
        // Folds three hashes left to right with factor 31: hashes 1, 2 and 3 give 31 times (31
        // times 1 plus 2) plus 3, which is 1026.
        int result = indexItem.hashCode();
        result = 31 * result + scanItem.hashCode();
        result = 31 * result + channelIds.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ItemMissingChangeEvent{" +
            "indexItem=" + indexItem +
            ", scanItem=" + scanItem +
            ", channelIds=" + channelIds +
        '}';
    }
}
