package com.jalvelio.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allocation of large buffers. When the heap has no room, one full collection is asked for and
 * the allocation tried again before the error is passed on with the requested size in it.
 */
public final class Memory {
    private static final Logger LOGGER = LoggerFactory.getLogger(Memory.class);

    private Memory() {
    }

    public static byte[] newByteArray(final int size) {
        // Checked first, so a negative size never reaches the out-of-memory retry; the size
        // becomes the message.
        if (size < 0) {
            throw new NegativeArraySizeException(Integer.toString(size));
        }
        try {
            return new byte[size];
        } catch (OutOfMemoryError first) {
            LOGGER.warn("Out of memory allocating {} bytes, retrying after garbage collection", size);
            // This is only a request to collect; if the second try fails, the new error carries
            // the size and has that failure as its cause.
            System.gc();
            try {
                return new byte[size];
            } catch (OutOfMemoryError second) {
                final OutOfMemoryError error = new OutOfMemoryError("Unable to allocate " + size + " bytes");
                error.initCause(second);
                throw error;
            }
        }
    }
}
