/*
 * Decodes a key cache in its first layout: a 16-bit key count, then for each key a string, a
 * deduplicated flag, an unsigned 16-bit value count and that many byte arrays, all read in that
 * order from the wrapped input.
 */
package com.jalvelio.indexio;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

class ExtraMapCacheReaderV1 implements ExtraMapCacheReader {
    private final IndexDataInput input;

    public ExtraMapCacheReaderV1(IndexDataInput input) {
        this.input = input;
    }

    @Override
    public ExtraMapCache read() throws IOException {
        final short keyCount = input.readInt16();
        final ImmutableList.Builder<ExtraMapCache.KeyCache> builder = ImmutableList.builder();
        for (int i = 0; i < keyCount; ++i) {
            builder.add(readKeyCache());
        }
        return new ExtraMapCache(builder.build());
    }

    private ExtraMapCache.KeyCache readKeyCache() throws IOException {
        final String key = input.readString();
        final boolean deduplicated = input.readBoolean();
        // Read unsigned, so a count field of 0xFFFF means 65535 values, not -1.
        final int valueCount = input.readUnsignedInt16();
        final ImmutableList.Builder<byte[]> builder = ImmutableList.builder();
        for (int i = 0; i < valueCount; ++i) {
            builder.add(input.readByteArray());
        }
        return new ExtraMapCache.KeyCache(key, deduplicated, builder.build());
    }
}
