/*
 * Immutable holder pairing a thumbprint with an integer lookup id and an optional cache position.
 * Construction fails through Guava's null check when the thumbprint is null; the other two values
 * are stored as given.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.common.Thumbprint;
import com.google.common.base.Preconditions;

import java.util.OptionalLong;

public class HardLinkReference {
    private final Thumbprint thumbprint;
    private final int lookupId;
    /**
     * Empty when no cache position is attached to this reference.
     */
    private final OptionalLong cachePosition;

    public HardLinkReference(Thumbprint thumbprint, int lookupId, OptionalLong cachePosition) {
        this.thumbprint = Preconditions.checkNotNull(thumbprint, "Thumbprint may not be null");
        this.lookupId = lookupId;
        this.cachePosition = cachePosition;
    }

    public Thumbprint getThumbprint() {
        return thumbprint;
    }

    public int getLookupId() {
        return lookupId;
    }

    public OptionalLong getCachePosition() {
        return cachePosition;
    }
}
