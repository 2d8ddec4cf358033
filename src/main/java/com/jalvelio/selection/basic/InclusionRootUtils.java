/*
 * Merge-sorts several inclusion-root sequences into one with Guava's mergeSorted, which needs each
 * input already in natural entry order. The merged stream is then wrapped with a comparator that
 * treats descendants as equal to their ancestor.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionEntry;
import com.google.common.collect.Iterables;

import java.util.List;

class InclusionRootUtils {
    /**
     * Merges a list of inclusion roots into a single list, removing hidden entries
     */
    static Iterable<InclusionEntry> mergeInclusionRoots(List<Iterable<InclusionEntry>> roots) {
        return new StrictlyMonotonicIterable<>(
                Iterables.mergeSorted(roots, InclusionEntryNaturalOrderComparator.INSTANCE),
                (o1, o2) -> {
                    // An entry whose path lies below the first entry's path compares as 0, equal,
                    // instead of greater.
                    if (o1.getPath().isAncestorOf(o2.getPath())) {
                        return 0;
                    } else {
                        return InclusionEntryNaturalOrderComparator.INSTANCE.compare(o1, o2);
                    }
                }
        );
    }
}
