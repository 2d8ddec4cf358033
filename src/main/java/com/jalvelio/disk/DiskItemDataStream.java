/*
 * Adapts an InputStream to ItemDataStream: reads fill the buffer's backing array, skips are passed
 * on to the stream, and both accept methods dispatch the visitor to its overload for this type. It
 * always reports itself as payload, not meta.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The <tt>ItemDataStream</tt> implementation reading item payload from the local disk.
 *
 */
public class DiskItemDataStream implements ItemDataStream {

    private final InputStream inputStream;

    public DiskItemDataStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public boolean isMeta() {
        return false;
    }

    @Override
    public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException {
        return visitor.visit(this);
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        // Requires an array-backed buffer and fills its whole array from index 0, ignoring
        // position and limit; ByteStreams.read returns fewer bytes than the array length only at
        // end of stream.
        byte[] array = buffer.array();
        return ByteStreams.read(inputStream, array, 0, array.length);
    }

    @Override
    public int skip(int n) throws IOException {
        // The skip result cannot exceed the int argument, so narrowing it to int is lossless.
        return (int)inputStream.skip(n);
    }

    @Override
    public boolean supportsSkipping() {
        try {
            // Skipping zero bytes is used as a probe; an IOException from it is taken to mean that
            // skipping is unsupported.
            skip(0);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
