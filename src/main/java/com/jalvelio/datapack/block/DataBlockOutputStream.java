/*
 * Collects written bytes in a fixed-size buffer and passes each full buffer to the writer as a new
 * data block with offset zero. A flush emits the filled part of the buffer, and close flushes
 * before closing the writer. Each block gets its own copy of the bytes, so the buffer can be
 * reused right away.
 */
package com.jalvelio.datapack.block;

import com.jalvelio.common.Memory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A java.io.OutputStream implementation over a DataBlockWriter.
 */
public class DataBlockOutputStream extends OutputStream {

    private DataBlockWriter dataBlockWriter;

    private byte[] currentBuf;
    private int currentOfs = 0;

    public DataBlockOutputStream(DataBlockWriter dataBlockWriter, int bufferSize) {
        this.dataBlockWriter = dataBlockWriter;
        if (dataBlockWriter == null) {
            throw new NullPointerException("A Data Block Stream needs a non-null data block writer");
        }
        // Zero or negative sizes fall back to 1024 bytes.
        bufferSize = bufferSize>0 ? bufferSize : 1024;
        currentBuf = Memory.newByteArray(bufferSize);
    }

    public DataBlockOutputStream(DataBlockWriter dataBlockWriter) {
        this(dataBlockWriter, 1024);
    }

    @Override
    public void close() throws IOException {
        try {
            // Flushing first sends any partial buffer before the writer closes, and the nested
            // finally blocks still close the writer if the flush fails.
            try {
                flush();
            } finally {
                super.close();
            }
        } finally {
            dataBlockWriter.close();
        }
    }

    /**
     * Fills the buffer and writes a block each time it becomes full. With a 1024-byte buffer at
     * offset 1000 and 50 new bytes, 24 bytes fill the buffer and a block is written, then the
     * other 26 bytes start the next buffer at offset 0.
     */
    private void writeData(byte[] buf, int pos, int len) throws IOException {
        int c = 0;
        while (c<len) {
            int available = currentBuf.length-currentOfs;
            int remaining = len - c;
            // The test is strict: input that exactly fills the remaining space takes the else
            // branch, so the full buffer is written at once.
            if (remaining < available) {
                System.arraycopy(buf, pos + c, currentBuf, currentOfs, remaining);
                c += remaining;
                currentOfs += remaining;
            } else {
                System.arraycopy(buf, pos + c, currentBuf, currentOfs, available);
                c += available;
                // Forces the full-buffer write below.
                available = 0;
            }
            if (available == 0) {
                writeBlock(currentBuf, currentBuf.length);
                currentOfs = 0;
            }
        }
    }

    /**
     * Copies the first len bytes into a new array. The wrapped buffer's limit is then len, so the
     * block reports exactly the bytes that were written.
     */
    private void writeBlock(final byte[] buf, final int len) throws IOException {
        byte[] buffer = Memory.newByteArray(len);
        System.arraycopy(buf, 0, buffer, 0, len);
        dataBlockWriter.write(new DataBlock() {
            private ByteBuffer bytebuf = ByteBuffer.wrap(buffer);
            @Override
            public ByteBuffer getDataBuffer() {
                return bytebuf;
            }

            @Override
            public int getDataSizeBytes() {
                return bytebuf.limit();
            }

            @Override
            public int getDataOffset() {
                return 0;
            }
        });
    }

    @Override
    public void write(final int i) throws IOException {
        // The cast keeps only the low 8 bits of the int, as OutputStream requires.
        writeData(new byte[] { (byte) i }, 0, 1);
    }

    @Override
    public void write(final byte[] buf) throws IOException {
        writeData(buf, 0, buf.length);
    }

    @Override
    public void write(final byte[] buf, final int pos, final int len) throws IOException {
        writeData(buf, pos, len);
    }

    @Override
    public void flush() throws IOException {
        try {
            // Only a partly filled buffer needs writing, because full buffers are written as soon
            // as they fill.
            if (currentOfs != 0) {
                writeBlock(currentBuf, currentOfs);
            }
        } finally {
            // The offset is reset even if the write fails, so the buffered bytes are dropped and
            // are not sent again.
            currentOfs = 0;
        }
    }
}
