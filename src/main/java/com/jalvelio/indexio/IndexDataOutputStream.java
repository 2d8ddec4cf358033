/*
 * Writes index data to an output stream through a 64 KiB buffer and keeps its own byte count as
 * the position, since a plain stream cannot report one; truncate is not supported.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.channel.AbstractDataOutput;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.io.OutputStream;

public class IndexDataOutputStream extends AbstractDataOutput implements IndexDataOutput {
    private final ExtraMapWriter extraMapWriter;
    private final OutputStream dataOutput;
    /**
     * Counts only bytes passed through writeData and writeInt8, including ones still held in the
     * buffer, so position() can run ahead of what the underlying stream has received.
     */
    private long written;

    public IndexDataOutputStream(OutputStream dataOutput) {
        this(new ExtraMapWriter(), dataOutput);
    }

    public IndexDataOutputStream(ExtraMapWriter extraMapWriter, OutputStream dataOutput) {
        this.extraMapWriter = extraMapWriter;
        // Every write goes through this wrapper, not through the stream given by the caller.
        this.dataOutput = new UnsafeBufferedOutputStream(dataOutput, 64*1024);
    }

    public void writeData(byte[] data, int offset, int length) throws IOException {
        dataOutput.write(data, offset, length);
        written += length;
    }

    @Override
    public void writeInt8(byte v) throws IOException {
        dataOutput.write(v);
        ++written;
    }

    @Override
    public long position() {
        return written;
    }

    public void truncate(long position) throws IOException {
        throw new UnsupportedOperationException("truncate not supported");
    }

    @Override
    public void writeExtraMap(ExtraMap extra, ExtraMapCache cache) throws IOException {
        extraMapWriter.writeExtraMap(this, extra, cache);
    }

    @Override
    public void close() throws IOException {
        dataOutput.close();
    }
}
