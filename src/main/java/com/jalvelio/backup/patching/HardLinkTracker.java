/*
 * Collects payload entry references for one item through register, then commit stores them with
 * the thumbprint and cache position in a HardLinkRegistry. NULL ignores both calls, for callers
 * that need no tracking.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.util.UUID;

public interface HardLinkTracker {
    void register(UUID payloadId, PayloadEntryReference reference);
    void commit(HardLinkRegistry hardLinkRegistry, Thumbprint thumbprint, long cachePosition);

    HardLinkTracker NULL = new HardLinkTracker() {
        public void register(UUID payloadId, PayloadEntryReference reference) {
        }

        public void commit(HardLinkRegistry hardLinkRegistry, Thumbprint thumbprint, long cacheReferencePosition) {
        }
    };
}
