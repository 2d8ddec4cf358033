package com.jalvelio.cloud.backuppayload.jetty;

import com.jalvelio.common.HexUtil;
import com.google.common.annotations.VisibleForTesting;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;

/**
 * Tracks short history of a backup payload response and provides methods to hexdump the tracked history to enable troubleshooting of
 * unexpected responses using format like this:
 *
 * <pre>
 * Total messages: 6 (2 discarded), Total codes: 21 (5 discarded)
 *     0000eb7a[00]00012834[06][00]0164e3c1 ... 00000000[06][00]0000[06]
 *     [00]0163efd2[00]0163efd2[00]0163efd2[06][00]0163efd2[00]0163efd2[00]0164e3c1[06]0163efd2[00]0164e3c1[00]0164e3c1[00]0164e3c1[00]0164e3c1[00]0164e3c1[06]0163efd2
 *     0000[00]0000[00][00][00][00][00]
 *     0000
 *     0000
 *     000000[06]
 *     Exception: java.lang.IllegalStateException: Unknown backup payload response type 0x39 in 1: Total messages: 6 (2 discarded), Total codes: 21 (5 discarded)
 *         0000eb7a[00]00012834[06][00]0164e3c1 ... 4f4f470001000000 05000000[06][09]
 *         [00]0163efd2[00]0163efd2[00]0163efd2[06][00]0163efd2[00]0163efd2[00]0164e3c1[06]0163efd2[00]0164e3c1[00]0164e3c1[00]0164e3c1[00]0164e3c1[00]0164e3c1[06]0163efd2
 *         0000[00]0000[00][00][00][00][00]
 *         0000
 *         0000000b0000000000000000[01]0000004a00000000
 *         00000000[01][02]00 ... 00000000[01][03]000000010000005200000000
 *         [00]00000000
 *         [01][04]000000000000000000000000[01][05]000000000000000000000000[01]000000
 *         [12][03]48000000480000004800000048000000480000005400000000[00]00000000[01][02][12][00]00
 * </pre>
 *
 * Each message is shown on separate line. A protocol code is highlighted surrounded in [square brackets] and other bytes are printed
 * by hexadecimal value as-is.
 */
class BackupPayloadResponseHistory {
    /**
     * Separates the lines of the history output.
     */
    static final String SEPARATOR = "\n    ";

    /**
     * Default size of tracked history in bytes (64 KiB).
     */
    static final int DEFAULT_CAPACITY = 65536;

    /**
     * Default message count tracked in history.
     */
    static final int DEFAULT_MAX_MESSAGE_COUNT = 64;

    /**
     * Allocates space for this many codes (in average) in each message in the history.
     */
    static final int CODES_PER_MESSAGE = 8;

    /**
     * Cyclic buffer to store the tracked messages and their contents. Older contents of the buffer may be overwritten by newer
     * messages when the buffer is full.
     */
    private final byte[] buffer;

    /**
     * Buffer position where each stored message ends, oldest message first.
     */
    private final int[] bounds;

    /**
     * Buffer positions of the marked protocol codes, oldest first.
     */
    private final int[] codes;

    /**
     * Next buffer position to store new message.
     */
    private int head;

    /**
     * Beginning of the oldest message in the buffer.
     */
    private int tail;

    /**
     * Currently stored message count.
     */
    private int messageCount;

    /**
     * Currently stored protocol codes count.
     */
    private int codeCount;

    /**
     * Total number of messages added to this history object.
     */
    private int totalMessages;

    /**
     * Total number of protocol codes marked in this history object.
     */
    private int totalCodes;

    /**
     * Number of ignored messages added to this history object because they were larger than the buffer capacity.
     */
    private int discardedMessages;

    /**
     * Number of ignored protocol codes marked in this history object because the code buffer was already full.
     */
    private int discardedCodes;

    /**
     * Exception occurred during history tracking.
     */
    private Exception exception;

    BackupPayloadResponseHistory() {
        this(DEFAULT_CAPACITY, DEFAULT_MAX_MESSAGE_COUNT);
    }

    @VisibleForTesting
    BackupPayloadResponseHistory(int capacity, int maxMessageCount) {
        this.buffer = new byte[capacity];
        this.bounds = new int[maxMessageCount];
        this.codes = new int[maxMessageCount * CODES_PER_MESSAGE];
    }

    /**
     * Tracks a received message. Old messages may be replaced with the new one. If exception occurs, it can be retrieved in subsequent
     * call to {@link #getException()}.
     */
    void add(ByteBuffer message) {
        try {
            totalMessages++;
            int messageSize = message.remaining();
            // A message of the full capacity or more could never fit under the strict overlap test
            // below, so the eviction loop would spin after the history is empty.
            if (messageSize >= buffer.length) {
                // avoid infinite loop
                discardedMessages++;
                return;
            }
            // Slicing lets the relative get calls below consume this view, leaving the caller's
            // position where it was, so the caller can still parse the same content afterwards.
            message = message.slice();

            // Uses >= rather than > so head never catches up to tail; head == tail is only reached
            // once every message is removed, which keeps an empty buffer apart from a full one.
            while (
                messageCount >= bounds.length // reached max message limit
                || (head < tail && head + messageSize >= tail) // overlaps to the right
                || (head >= tail && head + messageSize >= tail + buffer.length) // overlaps across the boundary
            ) {
                removeOldestMessage();
                removeInvalidCodes();
            }
            // A write that would run past the end of the array is split, with the rest wrapping to
            // index 0.
            if (head + messageSize <= buffer.length) {
                message.get(buffer, head, messageSize);
            } else {
                // Example: capacity 16, head 12, size 6 gives split 4, so bytes go to 12..15 and
                // then to 0..1.
                int split = buffer.length - head;
                message.get(buffer, head, split);
                message.get(buffer, 0, messageSize - split);
            }

            // Wraps to 0 when the message ends exactly at the buffer end, e.g. capacity 16, head
            // 10, size 6 gives head 0.
            head = (head + messageSize) % buffer.length;
            bounds[messageCount++] = head;
        } catch (Exception ex) {
            if (exception == null) {
                exception = ex;
            } else {
                exception.addSuppressed(ex);
            }
        }
    }

    /**
     * Called only while messageCount > 0; the new tail is the end of the oldest message, and the
     * remaining bounds move down one slot.
     */
    private void removeOldestMessage() {
        tail = bounds[0];
        // shift all bounds
        System.arraycopy(bounds, 1, bounds, 0, --messageCount);
    }

    /**
     * Codes are kept in arrival order, so the codes of evicted messages form a prefix; this drops
     * the prefix that now lies outside the live range between tail and head.
     */
    private void removeInvalidCodes() {
        int n = 0;
        // With tail < head the live bytes are [tail, head); otherwise they wrap and the live bytes
        // are [tail, end) plus [0, head).
        if (tail < head) {
            // not across boundary
            while (n < codeCount && (codes[n] < tail || codes[n] >= head)) {
                n++;
            }
        } else {
            // across boundary
            while (n < codeCount && codes[n] >= head && codes[n] < tail) {
                n++;
            }
        }
        if (n > 0) {
            // drop the codes of removed messages
            codeCount -= n;
            System.arraycopy(codes, n, codes, 0, codeCount);
        }
    }

    /**
     * Tracks position of a code in current message (the last received message).
     *
     * @param messageOffset code position relative to the beginning of current message
     */
    void markCode(int messageOffset) {
        // Codes must be marked only after add() stores the message they belong to; otherwise there
        // is no current message to measure from.
        try {
            if (messageCount == 0) {
                throw new IllegalStateException("No messages in history");
            }

            totalCodes++;
            // When the codes array is full the code is counted but not stored, so it is shown
            // without brackets.
            if (codeCount >= codes.length) {
                // avoid overflow, ignore additional codes
                discardedCodes++;
                return;
            }
            // The current message starts at the end of the message before it, or at tail when it
            // is the only message stored.
            int start = messageCount == 1 ? tail : bounds[messageCount - 2];

            // The modulo maps an offset into a message that wraps past the buffer end back to a
            // valid index.
            codes[codeCount++] = (start + messageOffset) % buffer.length;
        } catch (Exception ex) {
            if (exception == null) {
                exception = ex;
            } else {
                exception.addSuppressed(ex);
            }
        }
    }

    int getMessageCount() {
        return messageCount;
    }

    Optional<Exception> getException() {
        return Optional.ofNullable(exception);
    }

    String historyWithTotals() {
        String history = String.format(
            "Total messages: %d (%d discarded), Total codes: %d (%d discarded)%s%s",
            totalMessages,
            discardedMessages,
            totalCodes,
            discardedCodes,
            SEPARATOR,
            history()
        );
        if (exception != null) {
            history = String.format("%s%sException: %s", history, SEPARATOR, formatExeption());
        }
        return history;
    }

    private String formatExeption() {
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        // Indents the stack trace lines to match the history lines.
        return sw.toString().replace("\n", SEPARATOR);
    }

    /**
     * Hexdumps the tracked messages. Protocol codes are shown surrounded in [square brackets].
     *
     * @return hexdump of tracked messages
     */
    String history() {
        try {
            // create a copy of known codes and sort them to be able to binary search them
            int[] sortedCodes = Arrays.copyOf(codes, codeCount);
            Arrays.sort(sortedCodes);

            StringBuilder sb = new StringBuilder();
            int currentPos = tail;
            int endPos;
            // bounds[i] ends message i and starts message i+1; an end below the current position
            // means the message wraps around the buffer end.
            for (int i = 0; i < messageCount; i++) {
                endPos = bounds[i];
                if (endPos >= currentPos) {
                    sb.append(bytesToHex(currentPos, endPos - currentPos, sortedCodes));
                } else {
                    // across boundary, split in two
                    sb.append(bytesToHex(currentPos, buffer.length - currentPos, sortedCodes));
                    sb.append(bytesToHex(0, endPos, sortedCodes));
                }
                if (i < messageCount - 1) {
                    sb.append(SEPARATOR);
                }
                currentPos = endPos;
            }
            return sb.toString();
        } catch (Exception ex) {
            if (exception == null) {
                exception = ex;
            } else {
                exception.addSuppressed(ex);
            }
            return "Error formatting history";
        }
    }

    /**
     * Callers keep offset + length within the buffer; a wrapped message is passed as two calls.
     */
    private String bytesToHex(int offset, int length, int[] sortedCodes) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            boolean isCode = Arrays.binarySearch(sortedCodes, i) >= 0;
            if (isCode) {
                sb.append('[');
            }
            sb.append(HexUtil.hexByte(buffer[i]));
            if (isCode) {
                sb.append(']');
            }
        }
        return sb.toString();
    }
}
