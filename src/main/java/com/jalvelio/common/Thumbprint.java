/*
 * Immutable value pairing a file's size with its content hash, checked on construction and
 * compared by both fields. NONE is the shared empty value, and isNoneOrEmbedded reports whether
 * the hash is of type NONE or EMBEDDED.
 */
package com.jalvelio.common;

import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

public class Thumbprint {
    public static final Thumbprint NONE = new Thumbprint(0, Hash.NONE);
    private final long size;
    private final Hash hash;

    /**
     * Thumbprint contains size and hash. A none hash requires a size of zero.
     *
     * @param size size of the file
     * @param hash hash of the file contents
     */
    public Thumbprint(final long size, final Hash hash) {
        // Rejects a negative size or a null hash with IllegalArgumentException, and rejects a
        // NONE-type hash with a non-zero size, so every NONE-type thumbprint has size 0.
        if (size < 0) {
            throw new IllegalArgumentException("size negative");
        }
        if (hash == null) {
            throw new IllegalArgumentException("hash null");
        } else if (hash.getType() == HashType.NONE) {
            Preconditions.checkArgument(size == 0, "size must be zero for none hash");
        }
        this.size = size;
        this.hash = hash;
    }

    public long getSize() {
        return size;
    }

    public Hash getHash() {
        return hash;
    }

    public boolean isNoneOrEmbedded() {
        return hash.getType() == HashType.NONE || hash.getType() == HashType.EMBEDDED;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class matching means an instance of a subclass never equals a Thumbprint.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Thumbprint that = (Thumbprint) o;
        if (size != that.size) {
            return false;
        }
        return hash.equals(that.hash);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit size into 32 bits by XOR-ing its halves, as Long.hashCode does, then
        // mixes in the hash with factor 31.
        int result = (int) (size ^ (size >>> 32));
        result = 31 * result + hash.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Thumbprint{" +
                "size=" + size +
                ", hash=" + hash +
                '}';
    }
}
