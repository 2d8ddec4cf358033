/*
 * Writes an IndexRandomAccessInfo as magic, version, index id, footer position and extra-map
 * cache, the layout that IndexRandomAccessInfoReader expects. Subclasses supply only the cache
 * encoding and the version number it is tagged with.
 */
package com.jalvelio.indexio;

import java.io.Closeable;
import java.io.IOException;

public abstract class IndexRandomAccessInfoWriter implements Closeable {
    public static final long MAGIC = 4698742347151317514L;

    private final int version;
    /**
     * Package-visible so subclasses can write their cache encoding to the same stream right after
     * the fixed fields.
     */
    final IndexDataOutput output;

    public IndexRandomAccessInfoWriter(int version, IndexDataOutput output) {
        this.version = version;
        this.output = output;
    }

    public void write(IndexRandomAccessInfo info) throws IOException {
        output.writeInt64(MAGIC);
        output.writeInt32(version);
        // this order of writing is significant and MUST match IndexRandomAccessInfoReader
        output.writeUuid(info.getIndexId());
        output.writeInt64(info.getFooterPosition());
        writeExtraMapCache(info.getExtraCache());
    }

    abstract void writeExtraMapCache(ExtraMapCache cache) throws IOException;

    @Override
    public void close() throws IOException {
        output.close();
    }

    /**
     * New data is written as version 3, while the reader still accepts versions 1 and 2.
     */
    public static IndexRandomAccessInfoWriter latestVersion(IndexDataOutput output) {
        return version3(output);
    }

    static IndexRandomAccessInfoWriter version3(IndexDataOutput output) {
        return new IndexRandomAccessInfoWriterV3(output);
    }
}
