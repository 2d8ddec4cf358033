/*
 * Encodes the extra-map cache in the version 3 layout: a 16-bit key count, then for each key its
 * string, its deduplication flag, a 32-bit value count and the full data of every value.
 */
package com.jalvelio.indexio;

import java.io.IOException;

class IndexRandomAccessInfoWriterV3 extends IndexRandomAccessInfoWriter {
    private static final int VERSION = 3;

    IndexRandomAccessInfoWriterV3(IndexDataOutput output) {
        super(VERSION, output);
    }

    @Override
    void writeExtraMapCache(ExtraMapCache cache) throws IOException {
        // The key count is a short, so the loop index is a short too, and keys go out in index
        // order from 0 to keyCount - 1.
        short keyCount = cache.keyCount();
        output.writeInt16(keyCount);
        for (short keyIndex = 0; keyIndex < keyCount; keyIndex++) {
            ExtraMapCache.KeyCache keyCache = cache.get(keyIndex);
            writeExtraMapKey(keyCache);
        }
    }

    private void writeExtraMapKey(ExtraMapCache.KeyCache keyCache) throws IOException {
        output.writeString(keyCache.getKey());
        output.writeBoolean(keyCache.isDeduplicated());
        int valueCount = keyCache.valueCount();
        output.writeInt32(valueCount);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
            ExtraMapWriter.writeFullData(output, keyCache.get(valueIndex));
        }
    }
}
