/*
 * Visitor that sorts incoming scan entries by kind: ScanItem objects go to their own list and
 * every other entry kind to a per-type bucket. Callers read the items or a bucket, and may empty a
 * bucket, through live lists, so later visits keep appending to what they hold.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class ScanEntryBucketCollector implements ScanEntryVisitor {

    /**
     * All six buckets are created up front, so the visit methods and getEntries never meet a
     * missing key for these types.
     */
    private final Map<ScanEntryType, List<ScanEntry>> buckets = Maps.newHashMap();

    private final List<ScanItem> items = Lists.newArrayList();

    ScanEntryBucketCollector() {
        buckets.put(ScanEntryType.ERROR, Lists.newArrayList());
        buckets.put(ScanEntryType.NODE, Lists.newArrayList());
        buckets.put(ScanEntryType.NODE_LINK, Lists.newArrayList());
        buckets.put(ScanEntryType.NODE_LISTING_START, Lists.newArrayList());
        buckets.put(ScanEntryType.NODE_LISTING_END, Lists.newArrayList());
        buckets.put(ScanEntryType.NODE_END, Lists.newArrayList());
    }

    @Override
    public void visit(ScanItem scanItem) {
        // Items are kept apart from the buckets, so hasEntries() does not count them and clear()
        // never touches them.
        items.add(scanItem);
    }

    @Override
    public void visit(ScanNode scanNode) {
        buckets.get(ScanEntryType.NODE).add(scanNode);
    }

    @Override
    public void visit(ScanError scanError) {
        buckets.get(ScanEntryType.ERROR).add(scanError);
    }

    @Override
    public void visit(ScanNodeLink scanNodeLink) {
        buckets.get(ScanEntryType.NODE_LINK).add(scanNodeLink);
    }

    @Override
    public void visit(ScanNodeListingStart listingStart) {
        buckets.get(ScanEntryType.NODE_LISTING_START).add(listingStart);
    }

    @Override
    public void visit(ScanNodeListingEnd listingEnd) {
        buckets.get(ScanEntryType.NODE_LISTING_END).add(listingEnd);
    }

    @Override
    public void visit(ScanNodeEnd nodeEnd) {
        buckets.get(ScanEntryType.NODE_END).add(nodeEnd);
    }

    public List<ScanItem> getItems() {
        return items;
    }

    /**
     * Returns the live bucket, not a copy, so changes made by the caller show up in the collector.
     */
    public List<ScanEntry> getEntries(ScanEntryType scanEntryType) {
        return buckets.get(scanEntryType);
    }

    public void clear(ScanEntryType scanEntryType) {
        buckets.get(scanEntryType).clear();
    }

    /**
     * Returns true as soon as any bucket is non-empty; a collector that has seen only ScanItem
     * entries returns false.
     */
    boolean hasEntries() {
        for (Map.Entry<ScanEntryType, List<ScanEntry>> entry : this.buckets.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

}
