/*
 * Callback invoked with single index entries; UNUSED does nothing and Factory builds evaluators
 * from a selection spec and statistics.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.selection.SelectionSpec;

/**
 *
 * IndexEntry evaluator for unselected links
 */
public interface UnselectedLinkIndexEntryEvaluator {

    /**
     * Ignores every entry, for producers that need no evaluation.
     */
    UnselectedLinkIndexEntryEvaluator UNUSED = indexEntry -> {/*unused*/};

    /**
     *
     * @param indexEntry IndexEntry to be evaluated
     */
    void evaluateIndexEntry(IndexCommonEntry indexEntry);

    interface Factory {
        public UnselectedLinkIndexEntryEvaluator createUnselectedLinkIndexEntryEvaluator(
            SelectionSpec selectionSpec,
            ProcessedStatisticsAccumulator statistics);
    }
}
