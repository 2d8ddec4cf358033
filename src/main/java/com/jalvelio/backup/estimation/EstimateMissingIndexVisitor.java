/*
 * Walks the entries of an index and adds each one to the selection statistics. Items are sorted
 * into missing, meta-changed, added, changed or unchanged by testing their id against the online
 * and local missing-entry range lists. Every node and every link is counted.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.SelectionStatisticsAccumulator;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;

/**
 * Estimate missing index and fill a {@link SelectionStatisticsAccumulator} instance along the
 * way.
 */
public class EstimateMissingIndexVisitor extends AbstractIndexEntryVisitor {

    private final SelectionStatisticsAccumulator selection;
    private final RangeList.Query onlineMissingQuery;
    private final RangeList.Query localMissingQuery;

    public EstimateMissingIndexVisitor(BackupAccumulator accumulator) {
        this.selection = accumulator.getSelection();
        // Both sequential queries are created once from the accumulator's lists and reused for
        // every visited item.
        this.onlineMissingQuery = accumulator.getOnlineMissingEntriesList().newSequentialQuery();
        this.localMissingQuery = accumulator.getLocalMissingEntriesList().newSequentialQuery();
    }

    public void visit(IndexItemCommonEntry indexItemEntry) {
        Thumbprint thumbprint = indexItemEntry.getThumbprint();

        // Items whose hash equals the NONE thumbprint's hash are left out of every count.
        if (thumbprint.getHash().equals(Thumbprint.NONE.getHash())) {
            return;
        }

        long size = thumbprint.getSize();
        // An id in either missing range is classified by its state; any other item counts as
        // unchanged.
        if (isItemInMissingRange(indexItemEntry.getId())) {
            IndexEntryState state = indexItemEntry.getState();

            // A state without a case here falls through the switch and adds nothing to the
            // statistics.
            switch (state) {
                case UNCHANGED:
                case SERVER_ERROR:
                    selection.missingItem(size);
                    break;
                case META:
                    selection.metaChangedItem(size);
                    break;
                case ADDED:
                case ADDED_META_ERROR:
                    selection.addItem(size);
                    break;
                case CHANGED:
                case CHANGED_META_ERROR:
                    selection.changedItem(size);
                    break;
                case CHANGED_PROCESS_ERROR:
                    // A process error counts as missing only when the id is in the local range.
                    // For example, id 7 found only in the online range adds nothing.
                    if (localMissingQuery.contains(indexItemEntry.getId())) {
                        selection.missingItem(size);
                    }
                    break;
            }
        } else {
            selection.unchangedItem(size);
        }
    }

    public void visit(IndexLinkCommonEntry indexLinkEntry) {
        selection.addNodeLink();
    }

    public void visit(IndexNodeCommonEntry indexNodeEntry) {
        selection.addNode();
    }

    /**
     * Because of ||, the local query is not asked when the online query already matches.
     */
    private boolean isItemInMissingRange(int id) {
        return
                this.onlineMissingQuery.contains(id) ||
                        this.localMissingQuery.contains(id);
    }
}
