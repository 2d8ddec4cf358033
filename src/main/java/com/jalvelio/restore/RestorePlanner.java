package com.jalvelio.restore;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans the restore of one mount from its index: every entry the filter accepts is counted in the
 * selection statistics of the accumulator, and the ids of the items whose data is read from the
 * payload are added to the accumulator's range list, so that only those payloads are requested.
 * Item ids are given in index order when the backup writes the index, so they arrive rising; an
 * id that does not rise (the same payload used again) is already in the list.
 */
public class RestorePlanner implements IndexEntryVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestorePlanner.class);

    private final BooleanIndexEntryVisitor filter;
    private final RestoreAccumulator accumulator;
    private final RangeList rangeList;
    private long totalSize;
    /**
     * Starts below every id that can reach the range list, since hasPayload rejects negative ids,
     * so the first payload id, even 0, is added.
     */
    private int lastId = -1;

    public RestorePlanner(BooleanIndexEntryVisitor filter, RestoreAccumulator accumulator) {
        this.filter = Preconditions.checkNotNull(filter, "filter");
        this.accumulator = Preconditions.checkNotNull(accumulator, "accumulator");
        this.rangeList = accumulator.getRangeList();
    }

    /**
     * Size of all items selected so far.
     */
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void visit(IndexItemCommonEntry indexItemEntry) {
        if (!filter.visit(indexItemEntry)) {
            return;
        }
        // Every accepted item counts toward the selection and the total size, whether or not its
        // data is read from the payload.
        long size = indexItemEntry.getThumbprint().getSize();
        accumulator.getSelection().addItem(size);
        totalSize += size;
        if (hasPayload(indexItemEntry)) {
            int id = indexItemEntry.getId();
            // Only an id above the last added one enters the list, which keeps the list strictly
            // rising. For example, ids 3, 5, 5 add 3 and 5, and the second 5 is only logged.
            if (id > lastId) {
                rangeList.add(id);
                lastId = id;
            } else {
                LOGGER.debug("Payload {} of {} is already selected", id, indexItemEntry.getPath());
            }
        }
    }

    /**
     * Only items with a payload hash have data in the payload; a server error means the data was
     * never stored.
     */
    private static boolean hasPayload(IndexItemCommonEntry entry) {
        // A negative id marks an item with no payload entry to request.
        if (entry.getState() == IndexEntryState.SERVER_ERROR || entry.getId() < 0) {
            return false;
        }
        HashType type = entry.getThumbprint().getHash().getType();
        // Any other hash type means the item's size is counted but no payload is requested for it.
        return type == HashType.MD5 || type == HashType.SHA256 || type == HashType.COMPOUND;
    }

    @Override
    public void visit(IndexLinkCommonEntry indexLinkEntry) {
        if (!filter.visit(indexLinkEntry)) {
            return;
        }
        switch (indexLinkEntry.getLinkType()) {
            case NODE:
                accumulator.getSelection().addNodeLink();
                break;
            case ITEM:
                accumulator.getSelection().addItemLink();
                break;
            // A link type other than these two ends planning with an error.
            default:
                throw new AssertionError("Unimplemented link type " + indexLinkEntry.getLinkType());
        }
    }

    @Override
    public void visit(IndexNodeCommonEntry indexNodeEntry) {
        if (filter.visit(indexNodeEntry)) {
            accumulator.getSelection().addNode();
        }
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        // The filter still sees the markers, since it may track the node it is in.
        filter.visit(entry);
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        filter.visit(entry);
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        filter.visit(entry);
    }
}
