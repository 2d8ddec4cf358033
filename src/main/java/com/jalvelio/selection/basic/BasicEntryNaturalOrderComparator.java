/*
 * Orders entries by tree path first. Only when two paths are equal does it put the node before the
 * item. One shared stateless instance serves every comparison.
 */
package com.jalvelio.selection.basic;

import java.util.Comparator;

/**
 * Compares entries in their natural order according to normalization rules independent of the {@link NormalizationRuleState}.
 */
class BasicEntryNaturalOrderComparator implements Comparator<BasicEntry> {
    public static final BasicEntryNaturalOrderComparator INSTANCE = new BasicEntryNaturalOrderComparator();
    private static final BasicEntryIntegerResultVisitor ORDER_VISITOR = new BasicEntryIntegerResultVisitor() {
        @Override
        public int visit(BasicNode node) {
            return 0; // node has priority
        }

        @Override
        public int visit(BasicItem item) {
            return 1;
        }
    };

    private BasicEntryNaturalOrderComparator() {
    }

    @Override
    public int compare(BasicEntry o1, final BasicEntry o2) {
        int result = o1.getTreePath().compareTo(o2.getTreePath());
        if(result != 0)
            return result;
        // Equal paths fall through to the visitor ranks, node 0 and item 1; for example node a/b
        // against item a/b gives Integer.compare(0, 1), a negative result, so the node sorts
        // first.
        return Integer.compare(o1.accept(ORDER_VISITOR), o2.accept(ORDER_VISITOR));
    }
}
