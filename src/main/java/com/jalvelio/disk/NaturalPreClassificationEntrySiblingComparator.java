/*
 * Sorts sibling scan entries first by the integer that ScanEntryOrderVisitor returns for each
 * entry, lower values first. When both values are equal, it falls back to
 * ScanEntryTreePathComparator; INSTANCE is the only instance.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.ScanEntry;

import java.util.Comparator;

public class NaturalPreClassificationEntrySiblingComparator implements Comparator<ScanEntry> {

    public static final NaturalPreClassificationEntrySiblingComparator INSTANCE =
            new NaturalPreClassificationEntrySiblingComparator();
    private final ScanEntryOrderVisitor entryOrderVisitor = ScanEntryOrderVisitor.INSTANCE;
    private final ScanEntryTreePathComparator scanEntryTreePathComparator = ScanEntryTreePathComparator.INSTANCE;

    private NaturalPreClassificationEntrySiblingComparator() {
        // singleton constructor
    }

    @Override
    public int compare(final ScanEntry leftEntry, final ScanEntry rightEntry) {
        int leftValue = leftEntry.accept(entryOrderVisitor);
        int rightValue = rightEntry.accept(entryOrderVisitor);
        if (leftValue == rightValue) {
            return scanEntryTreePathComparator.compare(leftEntry, rightEntry);
        } else {
            // The difference carries the order, e.g. left 1 and right 3 gives -2, so left sorts
            // first.
            return leftValue - rightValue;
        }
    }
}
