/*
 * Immutable value for the file header fields that follow the magic: format version and index UUID.
 * The public constructor uses UNKNOWN_VERSION, -1, and persisted(version) returns a copy carrying
 * a real version. CACHE_MAGIC is the value CacheReader compares with the file's first eight bytes.
 */
package com.jalvelio.cache;

import com.google.common.base.Preconditions;

import java.util.UUID;

public class CacheHeader
{
    public static final int UNKNOWN_VERSION = -1;

    static final long CACHE_MAGIC = 4698735745786583562L;

    private final int version;
    private final UUID indexId;

    public CacheHeader(UUID indexId)
    {
        this(UNKNOWN_VERSION, indexId);
    }

    CacheHeader(int version, UUID indexId)
    {
        Preconditions.checkNotNull(indexId, "indexId");

        this.version = version;
        this.indexId = indexId;
    }

    public int getVersion()
    {
        return version;
    }

    public UUID getIndexId()
    {
        return indexId;
    }

    public CacheHeader persisted(int version)
    {
        return new CacheHeader(version, indexId);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // An exact class match is required, so instances of different classes never compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        CacheHeader that = (CacheHeader) o;

        if (version != that.version) return false;
        if (!indexId.equals(that.indexId)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = version;
        result = 31 * result + indexId.hashCode();
        return result;
    }
}
