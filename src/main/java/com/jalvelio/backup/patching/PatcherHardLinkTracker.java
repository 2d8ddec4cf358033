/*
 * Tracks one hard link: register collects each payload's entry reference, and commit builds them
 * into an immutable map and stores it with the thumbprint and cache position under that link.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.scan.HardLink;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.google.common.collect.ImmutableMap;

import java.util.UUID;

public class PatcherHardLinkTracker implements HardLinkTracker {
    private final HardLink hardLink;
    private final ImmutableMap.Builder<UUID, PayloadEntryReference> payloadReferences = new ImmutableMap.Builder<>();

    public PatcherHardLinkTracker(HardLink hardLink) {
        this.hardLink = hardLink;
    }

    public void register(UUID payloadId, PayloadEntryReference reference) {
        // ImmutableMap.Builder rejects duplicate keys when building, so registering the same
        // payload id twice makes commit throw.
        this.payloadReferences.put(payloadId, reference);
    }

    public void commit(HardLinkRegistry hardLinkRegistry, Thumbprint thumbprint, long cacheReferencePosition) {
        // Commit reuses the builder, so a second commit stores a new value with all references
        // registered so far.
        hardLinkRegistry.add(hardLink, new HardLinkValue(thumbprint, cacheReferencePosition, payloadReferences.build()));
    }
}
