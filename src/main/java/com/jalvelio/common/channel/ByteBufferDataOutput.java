/*
 * Writes into a ByteBuffer of fixed size, either wrapping a byte array or using a supplied buffer.
 * It never grows: a write that does not fit throws EOFException, writes nothing, and closes the
 * output for all later writes. The buffer's position is the output position, so truncate and
 * position(long) just move it, and later writes overwrite bytes from there on.
 */
package com.jalvelio.common.channel;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

public class ByteBufferDataOutput extends AbstractDataOutput {
    private final ByteBuffer buffer;
    private boolean open = true;

    public ByteBufferDataOutput(byte[] data) {
        checkNotNull(data, "data");
        this.buffer = ByteBuffer.wrap(data);
    }

    public ByteBufferDataOutput(ByteBuffer buffer) {
        checkNotNull(buffer, "buffer");
        this.buffer = buffer;
    }

    /**
     * E.g. with 2 bytes of room and writeInt32 asking for 4, nothing is written and the output
     * closes.
     */
    private void checkEndOfFile(int length) throws EOFException {
        if (buffer.remaining() >= length) {
            return;
        }
        open = false;
        throw new EOFException();
    }

    @Override
    public long position() {
        return buffer.position();
    }

    public void position(long newPosition)
    {
        // Only backward moves are accepted; a forward target throws IllegalArgumentException.
        checkArgument(newPosition <= buffer.position());
        buffer.position((int)newPosition);
    }
    
    @Override
    public void truncate(long position) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        // Unlike position(long), no direction check is made here.
        buffer.position((int) position);
    }

    @Override
    public void writeInt8(byte v) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        checkEndOfFile(1);
        buffer.put(v);
    }

    @Override
    public void writeData(byte[] data, int offset, int length) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        checkEndOfFile(length);
        buffer.put(data, offset, length);
    }

    @Override
    public void close() throws IOException {
        open = false;
    }
}
