/*
 * Rebuilds an IndexRandomAccessInfo from a stream. It checks the magic, uses the version number to
 * pick a matching extra-map cache reader, then reads the id, footer position and cache in the
 * writer's order.
 */
package com.jalvelio.indexio;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

public class IndexRandomAccessInfoReader implements Closeable {
    private final IndexDataInput input;

    public IndexRandomAccessInfoReader(IndexDataInput input) {
        this.input = input;
    }

    public IndexRandomAccessInfo read() throws IOException {
        long magic = input.readInt64();
        if (magic != IndexRandomAccessInfoWriter.MAGIC) {
            throw new InvalidRandomAccessInfoMagicException(magic);
        }
        ExtraMapCacheReader reader;
        int version = input.readInt32();
        // The id and footer position are read the same way for versions 1 to 3, so only the cache
        // encoding depends on the version; any other number, including 0, fails.
        if (version == 1) {
            reader = new ExtraMapCacheReaderV1(input);
        } else if (version == 2) {
            reader = new ExtraMapCacheReaderV2(input);
        } else if (version == 3) {
            reader = new ExtraMapCacheReaderV3(input);
        } else {
            throw new InvalidRandomAccessInfoVersionException(version);
        }

        // this order of reading is significant and MUST match IndexRandomAccessInfoWriter
        UUID indexId = input.readUuid();
        long footerPosition = input.readInt64();
        ExtraMapCache cache = reader.read();

        return new IndexRandomAccessInfo(indexId, footerPosition, cache);
    }

    @Override
    public void close() throws IOException {
        // Closing the reader closes the underlying input.
        input.close();
    }
}
