/*
 * Runs a fixed list of detectors in order, each against the same live model and selection. It
 * folds their results together with merge, starting from the empty result.
 */
package com.jalvelio.vss;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * Combines multiple VssOfflineEntityDetector into a single result, merging the results from each.
 */
class ListVssOfflineEntityDetector implements VssOfflineEntityDetector {
    private final List<VssOfflineEntityDetector> detectors;

    public ListVssOfflineEntityDetector(Iterable<VssOfflineEntityDetector> detectors) {
        // Guava copies the iterable into an immutable list, so later changes to the caller's
        // iterable do not change which detectors run. A null detector fails here with a
        // NullPointerException.
        this.detectors = ImmutableList.copyOf(detectors);
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {
        // With no detectors the loop never runs and EMPTY is returned. With detectors A then B,
        // the result is EMPTY merged with A and then with B, so for a writer id that both report,
        // B's inclusion models replace A's.
        VssOfflineEntityResult result = VssOfflineEntityResult.EMPTY;
        for (VssOfflineEntityDetector detector : detectors) {
            result = result.merge(detector.detect(liveModel, selectedComponents));
        }
        return result;
    }
}
