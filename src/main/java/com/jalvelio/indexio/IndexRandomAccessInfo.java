/*
 * Holds what a reader needs to jump into a written index without scanning it: the index id, the
 * byte position of the footer, and the cache of extra-map keys and values.
 * IndexRandomSupportCallback builds it after a sequential pass. IndexRandomAccessInfoWriter writes
 * it out and IndexRandomAccessInfoReader reads it back. verify ties a loaded record to one index
 * id.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.UUID;

public class IndexRandomAccessInfo {
    private final UUID indexId;
    private final long footerPosition;
    private final ExtraMapCache extraCache;

    IndexRandomAccessInfo(UUID indexId, long footerPosition, ExtraMapCache extraCache) {
        Preconditions.checkNotNull(indexId, "indexId");
        // Zero is rejected as well as negatives, so the callback's -1 sentinel for an unknown
        // footer position can never get in.
        Preconditions.checkArgument(footerPosition > 0, "must be positive");
        Preconditions.checkNotNull(extraCache, "extraCache");
        this.indexId = indexId;
        this.footerPosition = footerPosition;
        this.extraCache = extraCache;
    }

    public UUID getIndexId() {
        return indexId;
    }

    long getFooterPosition() {
        return footerPosition;
    }

    public ExtraMapCache getExtraCache() {
        return extraCache;
    }

    /**
     * Throws instead of returning a flag, so a record loaded for one index cannot be used silently
     * against another.
     */
    void verify(UUID indexId) throws IOException {
        if (!this.indexId.equals(indexId)) {
            throw new InvalidRandomAccessInfoException("index meta mismatch: index-id=" + indexId + " info-id=" + this.indexId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexRandomAccessInfo that = (IndexRandomAccessInfo) o;

        if (footerPosition != that.footerPosition) return false;
        if (!extraCache.equals(that.extraCache)) return false;
        //noinspection RedundantIfStatement
        if (!indexId.equals(that.indexId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = indexId.hashCode();
        // Folds the 64-bit position into 32 bits by xoring its high and low halves.
        result = 31 * result + (int) (footerPosition ^ (footerPosition >>> 32));
        result = 31 * result + extraCache.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "IndexRandomAccessInfo{" +
                "indexId=" + indexId +
                ", footerPosition=" + footerPosition +
                ", extraCache=" + extraCache +
                '}';
    }
}
