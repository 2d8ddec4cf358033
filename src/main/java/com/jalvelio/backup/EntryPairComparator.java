/*
 * Gives an order between an index entry and a scan entry. A visitor first maps each entry to a
 * type rank, and the two ranks are subtracted. Paths are consulted only when the ranks match.
 * Between markers, an entry lying under the other's path sorts first; otherwise plain path order
 * decides. Both visitors are stateless shared instances. A scan error cannot be ranked.
 */
package com.jalvelio.backup;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.index.IntegerIndexEntryVisitor;
import com.jalvelio.scan.IntegerScanEntryVisitor;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

/**
 * Enforces correct index, scan entry pair ordering when compared.
 */
final class EntryPairComparator {

    /**
     * Ranks put items before links, links before nodes, and nodes before any marker. Only their
     * order and distinctness matter, because compare returns their difference.
     */
    private static final int ERROR_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    private static final int LINK_TYPE = 2;
    private static final int NODE_TYPE = 4;
    private static final int NODE_MARKER = 8;

    private static final ValueIndexEntryVisitor indexEntryVisitor = new ValueIndexEntryVisitor();
    private static final ValueScanEntryVisitor scanEntryVisitor = new ValueScanEntryVisitor();

    /**
     * All three index marker kinds share NODE_MARKER, so markers are ordered among themselves by
     * path alone.
     */
    private static final class ValueIndexEntryVisitor implements IntegerIndexEntryVisitor {

        @Override
        public int visit(IndexItemCommonEntry entry) {
            return ITEM_TYPE;
        }

        @Override
        public int visit(IndexLinkCommonEntry entry) {
            return LINK_TYPE;
        }

        @Override
        public int visit(IndexNodeCommonEntry entry) {
            return NODE_TYPE;
        }

        @Override
        public int visit(IndexNodeListingStartMarkerEntry entry) {
            return NODE_MARKER;
        }

        @Override
        public int visit(IndexNodeListingEndMarkerEntry entry) {
            return NODE_MARKER;
        }

        @Override
        public int visit(IndexNodeEndMarkerEntry entry) {
            return NODE_MARKER;
        }
    }

    private static final class ValueScanEntryVisitor implements IntegerScanEntryVisitor {

        /**
         * Scan errors have no rank. Comparing one throws IllegalStateException, so errors must be
         * dealt with before compare is called.
         */
        @Override
        public int visit(ScanError entry) {
            throw new IllegalStateException("scan error");
        }

        @Override
        public int visit(ScanItem entry) {
            return ITEM_TYPE;
        }

        @Override
        public int visit(ScanNodeLink entry) {
            return LINK_TYPE;
        }

        @Override
        public int visit(ScanNode entry) {
            return NODE_TYPE;
        }

        @Override
        public int visit(ScanNodeListingStart entry) {
            return NODE_MARKER;
        }

        @Override
        public int visit(ScanNodeListingEnd entry) {
            return NODE_MARKER;
        }

        @Override
        public int visit(ScanNodeEnd entry) {
            return NODE_MARKER;
        }
    };

    /**
     * A negative result means the index entry sorts first, a positive one the scan entry. Example:
     * an index item (rank 1) against a scan node (rank 4) returns -3 without reading either path.
     */
    int compare(final IndexEntry indexEntry, final ScanEntry scanEntry) {

        final int indexTypeValue = indexEntry.accept(indexEntryVisitor);
        final int scanTypeValue = scanEntry.accept(scanEntryVisitor);

        final int comparison = indexTypeValue - scanTypeValue;
        if (comparison == 0) {
            // equal types
            if (indexTypeValue == NODE_MARKER) {
                // descendants come before their ancestors
                if (scanEntry.getPath().isAncestorOf(indexEntry.getPath())) {
                    return -1;
                }
                else if (indexEntry.getPath().isAncestorOf(scanEntry.getPath())) {
                    // Here the scan entry is the deeper one and goes first. When neither is an
                    // ancestor, equal paths included, the plain path comparison decides.
                    return 1;
                }
            }

            // sorted by path
            return indexEntry.getPath().compareTo(scanEntry.getPath());
        }
        else {
            // Different types: only the sign is meaningful, and paths are never compared.
            return comparison;
        }
    }
}
