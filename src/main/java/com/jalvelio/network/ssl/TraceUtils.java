package com.jalvelio.network.ssl;

import com.jalvelio.common.HexUtil;

import java.nio.ByteBuffer;

/**
 * Formats tunnel traffic for trace logging.
 */
public final class TraceUtils {

    /**
     * Only static helpers; not to be instantiated.
     */
    private TraceUtils() {
    }

    /**
     * Hex dump of the readable bytes of a buffer (position to limit), without moving its
     * position. The text starts on a new line, with a line naming the stream offset of the first
     * byte, so it can be appended to a log message.
     *
     * @param buffer       the buffer to dump
     * @param prefix       put at the start of every line
     * @param streamOffset the offset of the buffer's first readable byte in the whole stream
     * @return the dump, or an empty string if nothing is readable
     */
    public static String hexDumpReadableBuffer(final ByteBuffer buffer, final String prefix, final long streamOffset) {
        // A duplicate has its own position, so reading it leaves the caller's position and limit
        // unchanged.
        final ByteBuffer readable = buffer.duplicate();
        final int length = readable.remaining();
        // An empty buffer adds nothing, not even the offset line, to the log message.
        if (length == 0) {
            return "";
        }
        final byte[] bytes = new byte[length];
        readable.get(bytes);
        return System.lineSeparator() + prefix + "stream offset " + streamOffset + ", " + length + " bytes"
                + System.lineSeparator() + HexUtil.hexdump(prefix, bytes, 0, length);
    }
}
