/*
 * Decodes a key cache in its third layout: key and value counts are read as in the second layout,
 * but each value starts with a type byte that picks how its bytes are stored.
 */
package com.jalvelio.indexio;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

class ExtraMapCacheReaderV3 implements ExtraMapCacheReader {
    private final IndexDataInput input;

    public ExtraMapCacheReaderV3(IndexDataInput input) {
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
        final int valueCount = input.readInt32();
        final ImmutableList.Builder<byte[]> builder = ImmutableList.builder();
        for (int i = 0; i < valueCount; ++i) {
            // Type 0 is a plain byte array and 3 a large one; 1 and 2 fail with
            // IllegalStateException, and any other byte fails with
            // InvalidExtraMapValueTypeException, so one bad tag stops the whole read.
            final byte type = input.readInt8();
            switch (type) {
                case 0: builder.add(input.readByteArray()); break;
                case 1: case 2: throw new IllegalStateException("This data type is not supported: " + type);
                case 3: builder.add(input.readLargeByteArray()); break;
                default: throw new InvalidExtraMapValueTypeException(type);
            }
        }
        return new ExtraMapCache.KeyCache(key, deduplicated, builder.build());
    }

}
