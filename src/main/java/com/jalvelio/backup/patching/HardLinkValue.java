/*
 * Immutable record of a committed hard link: its thumbprint, the cache position of its reference,
 * and its payload entry references keyed by payload id. The constructor is package-private and
 * rejects a null thumbprint; the map is kept as passed, and PatcherHardLinkTracker passes an
 * ImmutableMap.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.UUID;

public class HardLinkValue {
    private final Thumbprint thumbprint;
    private final long cacheReferencePosition;
    private final Map<UUID, PayloadEntryReference> references;

    HardLinkValue(Thumbprint thumbprint, long cacheReferencePosition, Map<UUID, PayloadEntryReference> references) {
        Preconditions.checkNotNull(thumbprint, "Thumbprint may not be null");

        this.thumbprint = thumbprint;
        this.cacheReferencePosition = cacheReferencePosition;
        this.references = references;
    }

    public Thumbprint getThumbprint() {
        return thumbprint;
    }

    public Map<UUID, PayloadEntryReference> getPayloadReferences() {
        return references;
    }

    /**
     * Package-private, so only code in the patching package reads the cache position.
     */
    long getCacheReferencePosition() {
        return cacheReferencePosition;
    }

}
