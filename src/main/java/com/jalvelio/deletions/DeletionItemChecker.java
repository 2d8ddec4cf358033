/*
 * Reports whether an item ID falls in any of a list of range queries; an ID counts as deleted as
 * soon as one query contains it.
 */
package com.jalvelio.deletions;

import com.jalvelio.common.RangeList.Query;

import java.util.Collections;
import java.util.List;

public class DeletionItemChecker {
    /**
     * Holds no queries, so isDeleted on it always returns false.
     */
    public static final DeletionItemChecker EMPTY = new DeletionItemChecker(Collections.<Query>emptyList());

    private final List<Query> queries;

    public DeletionItemChecker(List<Query> queries) {
        this.queries = queries;
    }


    public boolean isDeleted(int itemID) {
        for (Query query : queries) {
            if (query.contains(itemID))
                return true;
        }
        return false;
    }
}
