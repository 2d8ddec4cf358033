/*
 * Reads a named, sized stream from disk; the default read fills the whole buffer where it can.
 */
package com.jalvelio.disk;

import java.io.IOException;

public interface DiskStream {
    int getId();
    long getSize();
    long getRemaining();
    String getName();
    long getOffset();
    int read(byte[] buffer, int offset, int length) throws IOException;
    
    default int read(byte[] buffer) throws IOException{
        // Keeps reading until the buffer is full or -1 signals the end, then returns the count
        // read: a 10-byte buffer over 4 remaining bytes returns 4, and an empty buffer returns 0.
        int offset = 0;
        while (offset < buffer.length) {
            int read = read(buffer, offset, buffer.length - offset);
            if (read == -1) {
                break;
            }
            offset += read;
        }
        return offset;
    }
    
    void skip() throws IOException;
    long skip(long n) throws IOException;
    boolean isSeekable();
}
