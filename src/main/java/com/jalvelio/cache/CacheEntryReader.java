package com.jalvelio.cache;

import com.jalvelio.common.hash.HashType;

/**
 * Streams the fixed-length footprints of one cache entry.
 */
public interface CacheEntryReader
{
    int getItemId();

    HashType getHashType();

    int getBlockSize();

    /**
     * Gets the next footprint in the cache entry. The method returns null when
     * the end of the entry is reached or on error.
     *
     * @param data A byte array of size getFootprintLength() to hold the footprint data
     * @return The footprint data filled into the array or null in case of no more footprints or error.
     */
    byte[] readFootprint(byte[] data);

    /**
     * Resets this entry reader so that reading starts again with the first
     * footprint of the entry.
     */
    void reset();
}
