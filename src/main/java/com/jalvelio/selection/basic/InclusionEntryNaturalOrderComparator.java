/*
 * Gives inclusion entries a total order: by path first, and for equal paths a node entry comes
 * before an item entry. The kind is read through a visitor that maps nodes to 0 and items to 1. A
 * single shared instance is used, for example when merging sorted inclusion roots.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryIntegerResultVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;

import java.util.Comparator;

class InclusionEntryNaturalOrderComparator implements Comparator<InclusionEntry> {
    /** A static instance of the comparator */
    public static final InclusionEntryNaturalOrderComparator INSTANCE = new InclusionEntryNaturalOrderComparator();

    /** InclusionEntryIntegerResultVisitor used for default ordering */
    private static final InclusionEntryIntegerResultVisitor ORDER_VISITOR = new InclusionEntryIntegerResultVisitor() {
        @Override
        public int visit(InclusionNode node) {
            // Nodes rank 0 and items rank 1, so a node sorts before an item at the same path.
            return 0;
        }

        @Override
        public int visit(InclusionItem item) {
            return 1;
        }
    };

    /**
     * Private so the shared INSTANCE is the only one.
     */
    private InclusionEntryNaturalOrderComparator() {
    }

    @Override
    public int compare(InclusionEntry o1, InclusionEntry o2) {
        int result = o1.getPath().compareTo(o2.getPath());
        if (result != 0) { return result; }
        // Only reached for equal paths: a node and an item at x compare as Integer.compare(0, 1) =
        // -1.
        return Integer.compare(o1.accept(ORDER_VISITOR), o2.accept(ORDER_VISITOR));
    }
}
