/*
 * Immutable header for one payload entry, holding an item id, a kind, its keys and, for patches
 * only, a thumbprint. The three static factories are the only way to build one, and each sets just
 * what its kind needs: full requires keys, patch requires keys and a thumbprint, and missing
 * stores neither. itemId returns a copy with the new id and leaves this header unchanged.
 */
package com.jalvelio.payload;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class PayloadEntryHeader {

    public enum Type {
        FULL,
        PATCH,
        MISSING,
    }

    private final Type type;
    private final int itemId;
    private final ImmutableList<SecureKey> keys;
    private final Thumbprint thumbprint;

    private PayloadEntryHeader(int itemId, ImmutableList<SecureKey> keys, Thumbprint thumbprint, Type type) {
        this.itemId = itemId;
        this.keys = keys;
        this.thumbprint = thumbprint;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Only patch entries have a thumbprint; check type first, otherwise this throws.
     *
     * @return the thumbprint
     */
    public Thumbprint getThumbprint() {
        // Only patch stores a thumbprint, so this throws IllegalStateException for both FULL and
        // MISSING headers.
        checkState(thumbprint != null, "no thumbprint for full entry");
        return thumbprint;
    }

    /**
     * Example: full(5, keys).itemId(7) yields a new FULL header with id 7 and the same keys, while
     * the original header keeps id 5.
     */
    public PayloadEntryHeader itemId(int itemId) {
        return new PayloadEntryHeader(itemId, keys, thumbprint, type);
    }

    /**
     * Returns null for a MISSING header, because missing stores no keys.
     */
    public ImmutableList<SecureKey> getKeys() {
        return keys;
    }

    public static PayloadEntryHeader full(int itemId, ImmutableList<SecureKey> keys) {
        checkNotNull(keys, "keys");
        return new PayloadEntryHeader(itemId, keys, null, Type.FULL);
    }

    public static PayloadEntryHeader patch(int itemId, ImmutableList<SecureKey> keys, Thumbprint thumbprint) {
        checkNotNull(keys, "keys");
        checkNotNull(thumbprint, "thumbprint");
        return new PayloadEntryHeader(itemId, keys, thumbprint, Type.PATCH);
    }

    public static PayloadEntryHeader missing(int itemId) {
        return new PayloadEntryHeader(itemId, null, null, Type.MISSING);
    }
}
