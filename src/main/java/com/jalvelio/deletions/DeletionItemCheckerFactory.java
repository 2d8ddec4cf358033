/*
 * Builds a DeletionItemChecker for one mount entry by turning each of its data erasure entries
 * into a sequential range query; every call to create makes new queries.
 */
package com.jalvelio.deletions;

import com.jalvelio.common.RangeList.Query;
import com.jalvelio.layout.DataErasureEntry;
import com.jalvelio.layout.MountEntry;
import com.google.common.collect.Lists;

import java.util.List;

public class DeletionItemCheckerFactory {
    private final MountEntry mountEntry;

    public DeletionItemCheckerFactory(MountEntry mountEntry) {
        this.mountEntry = mountEntry;
    }

    public DeletionItemChecker create() {
        List<Query> queries = Lists.newArrayList();
        for (DataErasureEntry entry : mountEntry.getDataErasureEntryList()) {
            // One query per erasure entry; the checker treats an ID as deleted if any of these
            // ranges contains it.
            queries.add(entry.getRangeList().newSequentialQuery());
        }
        return new DeletionItemChecker(queries);
    }
}
