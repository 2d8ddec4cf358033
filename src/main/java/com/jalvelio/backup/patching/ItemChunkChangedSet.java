/*
 * Reports, by chunk index, whether an item's chunk changed. A Supplier, created per index id by
 * its Factory, decides for each scan item whether change tracking applies and produces the changed
 * set, given the item's previous size.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.scan.ScanItem;

import java.io.IOException;

public interface ItemChunkChangedSet {
    boolean hasChanged(int chunkIndex);

    public interface Supplier {
        boolean changeTrackingEnabled(ScanItem scanItem);
        ItemChunkChangedSet getChangedSet(long previousSize, ScanItem scanItem) throws IOException;

        public interface Factory {
            Supplier create(int indexId) throws IOException;
        }
    }

    /**
     * Reports every chunk as changed, whatever the index.
     */
    static ItemChunkChangedSet ALL_ITEMS_CHANGED = new ItemChunkChangedSet() {
        public boolean hasChanged(int chunkIndex) {
            return true;
        }
    };

    /**
     * Turns tracking off for every item and falls back to ALL_ITEMS_CHANGED, ignoring the previous
     * size.
     */
    Supplier DISABLED_SUPPLIER = new Supplier() {
        public boolean changeTrackingEnabled(ScanItem scanItem) {
            return false;
        }

        public ItemChunkChangedSet getChangedSet(long previousSize, ScanItem scanItem) {
            return ALL_ITEMS_CHANGED;
        }
    };
}
