/*
 * Immutable value holding a footprint entry's item id, hash type and block size, plus the derived
 * footprint length, the bytes per stored hash. Construction rejects hash types without a known
 * length: NONE and EMBEDDED make the switch throw IllegalStateException. equals and hashCode leave
 * out the footprint length because it follows from the hash type.
 */
package com.jalvelio.cache;

import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

class CacheEntryHeader
{
    private final int itemId;
    private final HashType hashType;
    private final int blockSize;

    private final transient int footprintLength;

    CacheEntryHeader(int itemId, HashType hashType, int blockSize)
    {
        this.itemId = itemId;
        this.hashType = hashType;
        this.blockSize = blockSize;
        this.footprintLength = getFootprintLength(hashType);
        Preconditions.checkArgument(footprintLength > 0, "invalid footprint length=%s", footprintLength);
    }

    public int getItemId()
    {
        return itemId;
    }

    public HashType getHashType()
    {
        return hashType;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public int getFootprintLength()
    {
        return footprintLength;
    }

    /**
     * MD5 digests are 16 bytes and SHA-256 digests 32; COMPOUND is stored with the same 32-byte
     * length.
     */
    private int getFootprintLength(HashType hashType)
    {
        switch (hashType)
        {
            case MD5:
                return 16;
            case SHA256:
            case COMPOUND:
                return 32;
            default:
                throw new IllegalStateException("unknown footprint length for hashType=" + hashType);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Matching uses instanceof, so a subclass instance can compare equal to a plain header.
        if (!(o instanceof CacheEntryHeader that)) return false;

        if (blockSize!=that.blockSize) return false;
        if (itemId!=that.itemId) return false;
        if (hashType!=that.hashType) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = itemId;
        result = 31*result + hashType.hashCode();
        result = 31*result + blockSize;
        return result;
    }
}
