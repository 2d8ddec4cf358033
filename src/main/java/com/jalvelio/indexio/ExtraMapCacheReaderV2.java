/*
 * Decodes a key cache in its second layout, which matches the first except that each key's value
 * count is a signed 32-bit integer, so a key may hold more than 65535 values.
 */
package com.jalvelio.indexio;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

class ExtraMapCacheReaderV2 implements ExtraMapCacheReader {
    private final IndexDataInput input;

    public ExtraMapCacheReaderV2(IndexDataInput input) {
        this.input = input;
    }

    @Override
    public ExtraMapCache read() throws IOException {
        final int keyCount = input.readInt16();
        final ImmutableList.Builder<ExtraMapCache.KeyCache> builder = ImmutableList.builder();
        for (int i = 0; i < keyCount; ++i) {
            builder.add(readKeyCache());
        }
        return new ExtraMapCache(builder.build());
    }

    private ExtraMapCache.KeyCache readKeyCache() throws IOException {
        final String key = input.readString();
        final boolean deduplicated = input.readBoolean();
        // A zero or negative count leaves the loop unentered and yields a key with no values.
        final int valueCount = input.readInt32();
        final ImmutableList.Builder<byte[]> builder = ImmutableList.builder();
        for (int i = 0; i < valueCount; ++i) {
            builder.add(input.readByteArray());
        }
        return new ExtraMapCache.KeyCache(key, deduplicated, builder.build());
    }
}
