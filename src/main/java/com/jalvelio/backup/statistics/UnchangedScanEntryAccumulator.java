/*
 * Counts scan entries as unchanged in a selection accumulator. Each item, node or node link first
 * sets the accumulator's last path and is then counted. Items are also handed to the item
 * consumer. Scan errors and listing markers are ignored.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.util.function.Consumer;

/**
 * {@link ScanEntryVisitor} to add statistics of unchanged entries.<br>
 * <br>
 * {@link ScanError}s are ignored.
 */
class UnchangedScanEntryAccumulator implements ScanEntryVisitor {
    private final SelectionStatisticsAccumulator accumulator;
    private final Consumer<ScanItem> itemConsumer;

    UnchangedScanEntryAccumulator(SelectionStatisticsAccumulator accumulator, Consumer<ScanItem> itemConsumer) {
        this.accumulator = accumulator;
        this.itemConsumer = itemConsumer;
    }

    /* (non-Javadoc)
     * @see com.jalvelio.scan.ScanEntryVisitor#visit(com.jalvelio.scan.ScanItem)
     */
    public void visit(ScanItem entry) {
        // The last path is set before counting, so a progress snapshot taken afterwards names this
        // entry.
        accumulator.setLastPath(entry.getPath());
        accumulator.unchangedItem(entry.getSize());
        // The item is counted before it reaches the consumer. Nodes and node links are never
        // passed to the consumer.
        itemConsumer.accept(entry);
    }

    /* (non-Javadoc)
     * @see com.jalvelio.scan.ScanEntryVisitor#visit(com.jalvelio.scan.ScanNode)
     */
    public void visit(ScanNode entry) {
        accumulator.setLastPath(entry.getPath());
        accumulator.unchangedNode();
    }

    public void visit(ScanNodeLink entry) {
        accumulator.setLastPath(entry.getPath());
        // unchangedNodeLink raises the unchanged node count, so node links are counted together
        // with nodes, not in the unchanged link count.
        accumulator.unchangedNodeLink();
    }

    /* (non-Javadoc)
     * @see com.jalvelio.scan.ScanEntryVisitor#visit(com.jalvelio.scan.ScanError)
     */
    public void visit(ScanError scanError) {
        // ignored here
    }

    /* (non-Javadoc)
     * @see com.jalvelio.scan.ScanEntryVisitor#visit(com.jalvelio.scan.ScanNodeListingStart)
     */
    public void visit(ScanNodeListingStart listingStart) {
        // not interesting
    }

    /* (non-Javadoc)
     * @see com.jalvelio.scan.ScanEntryVisitor#visit(com.jalvelio.scan.ScanNodeListingEnd)
     */
    public void visit(ScanNodeListingEnd listingEnd) {
        // not interesting
    }

    /* (non-Javadoc)
     * @see com.jalvelio.scan.ScanEntryVisitor#visit(com.jalvelio.scan.ScanNodeEnd)
     */
    public void visit(ScanNodeEnd nodeEnd) {
        // not interesting
    }
}
