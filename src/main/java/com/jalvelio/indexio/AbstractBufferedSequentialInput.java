/*
 * Buffers a sequential byte source supplied by subclasses through readInput and skipInput. Every
 * read and skip consumes buffered bytes first and refills only when position reaches limit, so
 * bytes come out in source order. End of input is remembered, and the next refill then throws
 * EOFException.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.Memory;

import java.io.EOFException;
import java.io.IOException;

abstract class AbstractBufferedSequentialInput implements SequentialInput {
    
    private final byte[] buffer;
    private int bufferPosition;
    private int bufferLimit;
    private boolean inputEnd;

    /**
     * Position starts equal to limit, so the first read triggers a refill instead of returning
     * unfilled bytes.
     */
    AbstractBufferedSequentialInput(int bufferSize) {
        buffer = Memory.newByteArray(bufferSize);

        bufferLimit = buffer.length;
        bufferPosition = bufferLimit;
    }
    
    protected abstract int readInput(byte[] buffer, int offset, int length) throws IOException;
    protected abstract int skipInput(int length) throws IOException;
    
    /**
     * Keeps calling readInput until the buffer is full or it returns a negative count. Example:
     * buffer size 8, reads of 5 then -1 set limit to 5 and mark the end; those 5 bytes are still
     * served before the next refill throws.
     */
    private void refill() throws IOException {
        if (inputEnd) {
            throw new EOFException();
        }
        
        bufferPosition = 0;

        int count;
        for (int n = 0; n < buffer.length; n+=count) {
            count = readInput(buffer, n, buffer.length-n);
            if (count < 0) {
                bufferLimit = n;
                inputEnd = true;
                // Nothing at all was read, so there is no data to serve and the end is reported
                // now.
                if (bufferLimit == 0) {
                    throw new EOFException();
                }
                break;
            }
        }
    }
    
    @Override
    public byte read() throws IOException {
        if (bufferPosition == bufferLimit) {
            refill();
        }
        
        return buffer[bufferPosition++];
    }
    
    @Override
    public void read(byte[]b, int offset, int length) throws IOException {
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }
        
        int count;
        // Copies in pieces, refilling whenever the buffer runs dry, until length bytes are
        // delivered; a refill at end of input throws EOFException partway, leaving b partly
        // written.
        for (int n = 0; n < length; n+=count) {
            if (bufferPosition == bufferLimit) {
                refill();
            }
            count = Math.min(bufferLimit-bufferPosition, length-n);
            System.arraycopy(buffer, bufferPosition, b, n+offset, count);
            bufferPosition += count;
        }
    }

    @Override
    public void skip(int length) throws IOException {
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }
        
        // skipInput is only consulted when the buffer is empty, so bytes already buffered are
        // always stepped over first and never dropped out of order.
        for (int n = 0; n < length;) {
            if (bufferPosition == bufferLimit) {
                int skipped = skipInput(length-n);
                // The source skipped nothing, so a refill is used to make progress by consuming
                // buffered bytes instead.
                if (skipped == 0) {
                    refill();
                } else {
                    n += skipped;
                }
            } else {
                int count = Math.min(bufferLimit-bufferPosition, length-n);
                bufferPosition += count;
                
                n += count;
            }
        }
    }
    
}
