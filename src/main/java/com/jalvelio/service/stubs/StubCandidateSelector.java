package com.jalvelio.service.stubs;

import com.jalvelio.scan.ScanItem;
import com.google.common.collect.ImmutableList;

/**
 * Decides whether a scanned item may be turned into a stub.
 */
interface StubCandidateSelector {
    boolean shouldEntryBeStubbed(ScanItem entry);

    /**
     * Picks every entry.
     */
    StubCandidateSelector YES = scanItem -> true;

    /**
     * Picks no entry.
     */
    StubCandidateSelector NO = scanItem -> false;

    /**
     * Picks an entry only when every given selector picks it. Selectors are asked in the given
     * order and the first refusal stops the check, so later selectors neither run nor log.
     */
    static StubCandidateSelector and(StubCandidateSelector... selectors) {
        // The selectors are copied, so later changes to the array have no effect. A null selector
        // makes copyOf throw, and with no selectors every entry is picked.
        final ImmutableList<StubCandidateSelector> all = ImmutableList.copyOf(selectors);
        return scanItem -> {
            for (StubCandidateSelector selector : all) {
                if (!selector.shouldEntryBeStubbed(scanItem)) {
                    return false;
                }
            }
            return true;
        };
    }
}
