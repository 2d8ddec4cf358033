package com.jalvelio.cloud.backuppayload.oio;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.talrotro.shared.util.Assertions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * A byte[] that has a stream-like interface. The buffer supports the following concurrent actions:
 * <ul>
 *   <li>one or more producers can write a byte array/value to the buffer;</li>
 *   <li>one or more consumers can submit read requests to the buffer;</li>
 *   <li>one or more consumers can submit release (allow slot reuse) requests to the buffer.</li>
 * </ul>
 * <p>
 *   Data is released by the consumers using the {@link #release(long)} method, which takes the stream
 *   read position in bytes.  If a consumer can process data in any flow (i.e. regardless of order the
 *   data is written), then it should call {@link #tell()} to get the stream read position and call
 *   {@link #release(long)} with that position.
 * </p>
 * <p>
 *   Otherwise, consumers can request data <em>out-of-order</em> by first calling
 *   {@link #seek(long)} with the stream position, and then reading from that position using
 *   {@link #read(int,long)}.  When all data has been processed, it is released using
 *   {@link #release(long)} with the read position (usually the same value used for
 *   {@link #seek(long)}.)
 * </p>
 */
public class PayloadBuffer extends OutputStream {
    /**
     * Starting number of flush points the queue holds; it doubles whenever it fills, so this only
     * sets the first allocation.
     */
    private static final int INITIAL_FLUSH_QUEUE_SIZE = 32;

    // Our circular buffer.
    private final byte[] buffer;

    // Stream position markers and the circular buffer offsets for each of them
    private long streamHead;
    /**
     * bufferHead is streamHead modulo buffer.length, kept separately so array indexing needs no
     * long arithmetic.
     */
    private int bufferHead;

    private long streamTail;
    private int bufferTail;

    private long streamRead;
    private int bufferRead;

    // Signals that the stream is closed.  Once true, it can't be unset.
    private boolean closed;

    // Stream lengths where writers have called flush, i.e. it's time to write data down to the the
    // next I/O layer.
    private final FlushQueue flushQueue = new FlushQueue(INITIAL_FLUSH_QUEUE_SIZE);

    /**
     * Construct a payload buffer with the given capacity.
     *
     * @param capacity the payload buffer's capacity.
     */
    public PayloadBuffer(int capacity) {
        // The extra slot lets a full buffer be told from an empty one: head equals tail only when
        // empty, so capacity 4 gives a 5-byte array holding at most 4 unread bytes.
        Preconditions.checkArgument(capacity > 0);

        // Allocate one additional byte so that the full capacity is available more often.  See
        // bufferFree() and bufferUsed() for details.
        buffer = new byte[capacity + 1];

        checkClassInvariants();
    }

    /**
     * Write data to the buffer, blocking until the data can be written.
     *
     * @param b the data to write.
     *
     * @throws IOException if the write fails.
     */
    @Override
    public void write(int b) throws IOException {
        internalWrite(b, 0L);
    }

    /**
     * Write data to the buffer, blocking until the data can be written.
     *
     * @param b the data to write.
     *
     * @throws IOException if the write fails.
     */
    @Override
    public void write(@Nonnull byte[] b) throws IOException {
        internalWrite(b, 0, b.length, 0L);
    }

    /**
     * Write data to the buffer, blocking until the data can be written.
     *
     * @param b   the byte array to write.
     * @param off the starting offset to write.
     * @param len the length of data to write.
     * @throws IOException if the write fails.
     */
    @Override
    public void write(@Nonnull byte[] b, int off, int len) throws IOException {
        internalWrite(b, off, len, 0L);
    }

    /**
     * Mark the current write position as a flush point and wake up any waiting readers, so that
     * the next {@link PayloadBuffer.ReadResult} reaching this position reports a flush.
     */
    @Override
    public void flush() {
        synchronized (buffer) {
            flushQueue.flushAt(streamHead);
            buffer.notifyAll();
        }
    }

    /**
     * Close the buffer, which stops any waiting read calls.
     */
    @Override
    public void close() {
        synchronized (buffer) {
            closed = true;
            buffer.notifyAll();
        }
    }

    /**
     * Get the next read offset into the payload buffer.
     *
     * The value returned represents the starting position of the next call to {@link #read(int,long)}.
     *
     * @return next read offset.
     */
    public long tell() {
        synchronized (buffer) {
            return streamRead;
        }
    }

    /**
     * Set the next read offset into the payload buffer.
     *
     * The value returned represents the starting position of the next call to {@link #read(int,long)}.
     * The caller must beware, that the seek-ed too position stays in buffer until released with {@link #release(long)}!
     *
     * @param streamPosition the stream offset from where reading shall start (as seen in {@link PayloadBuffer#tell()})
     * @return the previous read offset into the circular buffer.
     */
    public long seek(long streamPosition) {
        try {
            synchronized (buffer) {
                Preconditions.checkArgument(streamPosition >= streamTail,
                        "Cannot read released data (pos=%s, tail=%s)", streamPosition, streamTail);
                Preconditions.checkArgument(streamPosition <= streamHead,
                        "Cannot read unwritten data (pos=%s, head=%s)", streamPosition, streamHead);

                streamRead = streamPosition;
                // The distance from the tail fits in an int because the checks above keep it
                // between tail and head, at most the capacity.
                final int offsetIntoBuffer = (int) (streamPosition - streamTail);
                // This returns the previous array offset, not the previous stream position.
                long prevPosition = bufferRead;
                // Example: with a 5-byte array, bufferTail 3 and an offset of 4 give bufferRead (3
                // + 4) % 5 = 2.
                bufferRead = (bufferTail + offsetIntoBuffer) % buffer.length;
                return prevPosition;
            }
        } finally {
            checkClassInvariants();
        }
    }

    /**
     * Read the next block of data, starting at the last known stream read position.  If a flush
     * has taken place, always return a result even if its length is zero so the reader will be
     * notified that the stream has been flushed at that location.
     * <p>
     * If no data is readable yet, then one of three things will happen, based on the value of
     * {@code timeoutMillis}:
     * <ul>
     *   <li>if negative, a result with the currently readable data (possibly empty) is returned;</li>
     *   <li>if zero, the thread will block until data becomes readable;</li>
     *   <li>if positive, the thread will block for at most the specified number of milliseconds.</li>
     * </ul>
     * To detect a flush point, check the value of {@link ReadResult#length()} and the return
     * value of {@link ReadResult#flush()}.
     * <p>
     * If the stream is closed and no data remains, the result has a length of -1 (see
     * {@link ReadResult#eos()}).
     *
     * @param length        the length of data to read.
     * @param timeoutMillis the maximum number of milliseconds to wait for ready data.
     *
     * @return read data for which the available length can take some cases into account
     * as described above.
     * @throws InterruptedIOException if the thread waiting for data is interrupted.
     */
    public ReadResult read(int length, long timeoutMillis) throws InterruptedIOException {
        try {
            Preconditions.checkArgument(length >= 0);
            // The expiry is computed even for zero or negative timeouts; it is only consulted on
            // the positive-timeout path.
            final long expireTimeMs = System.currentTimeMillis() + timeoutMillis;
            final boolean neverWaitForData = timeoutMillis < 0;
            final boolean waitIndefinitelyForData = timeoutMillis == 0;
            ReadResult result = null;
            boolean timeoutExpired = false;

            synchronized (buffer) {
                for (;;) {
                    // A result must be contiguous in the array, so it stops at the physical end;
                    // the wrapped remainder comes in the next read after close() advances the
                    // offset.
                    final int bufferMax = buffer.length - bufferRead;
                    final int available = Math.min(bufferMax, readRemaining());
                    final int readLength = Math.min(length, available);
                    // A flush is reported when the oldest queued flush point lies at or before the
                    // end of this result, so a zero-length result can still carry a flush.
                    final boolean flush = flushQueue.flushed(streamRead + readLength);
                    final boolean eos = closed && readLength == 0;

                    // Six possible conditions allow us to return a result:
                    // - readLength == requested length;
                    // - readLength == distance to end of buffer (circular buffer wrapped);
                    // - the stream is closed and the result is an EOS;
                    // - a flush occurs *before* the end of this result;
                    // - the stream is closed, and there are no more bytes ready to read, so
                    //   we might as well return "arrays with lengths".
                    // - timeout has expired
                    final boolean resultFull = readLength == length;
                    final boolean circularBufferWrapped = readLength == bufferMax;
                    final boolean lastDataBeforeEOS = closed && readLength == available;

                    if (resultFull || circularBufferWrapped || eos || flush || lastDataBeforeEOS || neverWaitForData || timeoutExpired) {
                        result = new ReadResult(buffer, bufferRead, streamRead, eos ? -1 : readLength, flush);
                        break;
                    }

                    // Reaching here while closed would loop forever, since nothing could wake a
                    // reader with a new write.
                    Assertions.assertFalse(closed);

                    try {
                        if (waitIndefinitelyForData) {
                            // TODO: magic number duplication.
                            buffer.wait(100);
                        } else {
                            // Wait for the rest of the timeout; once it has passed, return whatever
                            // is readable on the next pass.
                            final long remainingTimeout = expireTimeMs - System.currentTimeMillis();
                            if (remainingTimeout > 0) {
                                buffer.wait(remainingTimeout);
                            } else {
                                // The loop runs once more so the result reflects whatever is
                                // readable at expiry.
                                timeoutExpired = true;
                            }
                        }
                    } catch (InterruptedException ex) {
                        // The interrupt status is not restored; callers learn of it only through
                        // this exception.
                        throw new InterruptedIOException();
                    }
                }
                return result;
            } // synchronized
        } finally {
            checkClassInvariants();
        }
    }

    /**
     * Free the buffer from the given stream position up to the last read stream position.
     *
     * @param streamPosition the stream offset up to which the buffer shall be freed (as seen in {@link PayloadBuffer#tell()})
     * @return a previously valid tail offset
     */
    public long release(long streamPosition) {
        try {
            Preconditions.checkArgument(streamPosition >= 0, "Invalid stream position (pos=%s)", streamPosition);

            synchronized (buffer) {
                Preconditions.checkArgument(streamPosition <= streamRead,
                        "Cannot release unread data (pos=%s, read=%s)", streamPosition, streamRead);
                // TODO validate that streamPosition is valid and available.

                final int diff = (int) (streamPosition - streamTail);
                long prevTail = streamTail;
                if (diff > 0) {
                    // Advancing the tail frees space and wakes writers blocked in waitForSpace.
                    addToTail(diff);
                }
                return prevTail;
            }
        } finally {
            checkClassInvariants();
        }
    }

    public static class Status {
        private final int used;
        private final int free;
        private final int capacity;
        private final int readRemaining;
        private final long firstReadablePosition;
        private final long nextWritePosition;

        Status(int used, int free, int capacity, int readRemaining, long firstReadablePosition, long nextWritePosition) {
            this.used = used;
            this.free = free;
            this.capacity = capacity;
            this.readRemaining = readRemaining;
            this.firstReadablePosition = firstReadablePosition;
            this.nextWritePosition = nextWritePosition;
        }

        public int used() {
            return used;
        }

        public int free() {
            return free;
        }

        public int capacity() {
            return capacity;
        }

        public double usedRatio() {
            return (double) used / (double) capacity;
        }

        public double freeRatio() {
            return (double) free / (double) capacity;
        }

        public int getReadRemaining() {
            return readRemaining;
        }

        public double readRemainingRatio() {
            return (double) readRemaining / (double) capacity;
        }

        public long getFirstReadablePosition() {
            return firstReadablePosition;
        }

        public long getNextWritePosition() {
            return nextWritePosition;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Status status = (Status) o;
            return used == status.used && free == status.free && capacity == status.capacity
                    && readRemaining == status.readRemaining
                    && firstReadablePosition == status.firstReadablePosition && nextWritePosition == status.nextWritePosition;
        }

        @Override
        public int hashCode() {
            return Objects.hash(used, free, capacity, readRemaining, firstReadablePosition, nextWritePosition);
        }

        @Override
        public String toString() {
            return String.format(
                    "PayloadBuffer.Status{capacity=%d,used=%d(%.1f%%),free=%d(%.1f%%),readRemaining=%d(%.1f%%)," +
                            "firstReadablePosition=%d,nextWritePosition=%d}",
                    capacity, used, usedRatio() * 100.0, free, freeRatio() * 100.0,
                    readRemaining, readRemainingRatio() * 100.0,
                    firstReadablePosition, nextWritePosition);
        }
    }

    /**
     * Return the current status of the buffer.
     *
     * @return current status of the buffer.
     */
    public Status getStatus() {
        synchronized (buffer) {
            // Capacity excludes the sentinel byte, so it matches the value passed to the
            // constructor.
            return new Status(bufferUsed(), bufferFree(), buffer.length - 1, readRemaining(), streamTail, streamHead);
        }
    }

    /**
     * Write a varargs list of integers, which have values between -128 and 127.
     *
     * @param data a varargs array of values to write
     * @throws IOException if the thread is interrupted while blocked.
     */
    @VisibleForTesting
    void _write(int... data) throws IOException {
        byte[] b = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Values outside -128 to 127 are truncated to their low 8 bits.
            b[i] = (byte) data[i];
        }

        write(b);
    }

    /**
     * Seek and release data in a single operation.
     *
     * @param streamPosition the position of the stream in to be read/released
     */
    @VisibleForTesting
    void _discard(long streamPosition) {
        synchronized (buffer) {
            // Both calls take the same monitor again, which Java locks allow, so no other thread
            // can move the read position between them.
            seek(streamPosition);
            release(streamPosition);
        }
    }

    // Internal write method; producers are serialised on this object, as in the two-stage write.
    private synchronized void internalWrite(int b, long timeoutMs) throws IOException {
        synchronized (buffer) {
            waitForSpace(1, timeoutMs);
            buffer[bufferHead] = (byte) b;
            addToHead(1);
        }
    }

    // Internal write method for two-stage writes.  Producers are serialised on this object, so
    // no other write can reserve the same space before this one has moved the head.
    private synchronized void internalWrite(@Nonnull byte[] b, int off, int len, long timeoutMs) throws IOException {
        final int startOffset;
        synchronized (buffer) {
            // Space is reserved under the buffer lock, then the copy runs without it so readers
            // and releasers are not blocked during a large copy.
            startOffset = waitForSpace(len, timeoutMs);
        }

        // Readers cannot see these bytes yet because bufferHead only moves in addToHead below.
        if (buffer.length - startOffset >= len) {
            // Simple copy - bytes are contiguous.
            System.arraycopy(b, off, buffer, startOffset, len);
        } else {
            // Example: a 10-byte array with startOffset 8 and len 5 copies 2 bytes to the end and
            // 3 bytes to index 0.
            final int freeAtEnd = buffer.length - startOffset;
            System.arraycopy(b, off, buffer, startOffset, freeAtEnd);
            System.arraycopy(b, off + freeAtEnd, buffer, 0, len - freeAtEnd);
        }

        synchronized (buffer) {
            // Publishing the new head under the lock makes the copied bytes visible to readers
            // that take the same lock.
            addToHead(len);
        }
    }

    // Wait for space to become available in the buffer and return its write offset.  If a timeout
    // occurs and bytes are still not available, throw an IOException.
    private int waitForSpace(int n, long timeoutMs) throws IOException {
        // Must be called with the buffer monitor held, since it waits on it and reads shared
        // offsets.
        Preconditions.checkArgument(timeoutMs >= 0);
        final long expireTimeMs = System.currentTimeMillis() + timeoutMs;
        final boolean waitIndefinitelyForSpace = 0 == timeoutMs;

        // A request larger than the capacity can never be satisfied and waits until close.
        while (bufferFree() < n && !closed) {
            try {
                if (waitIndefinitelyForSpace) {
                    // TODO: magic number duplciation
                    buffer.wait(100);
                } else {
                    final long remainingTimeout = expireTimeMs - System.currentTimeMillis();
                    if (remainingTimeout > 0) {
                        buffer.wait(remainingTimeout);
                    } else {
                        throw new IOException("Write timed out after " + timeoutMs);
                    }
                }
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }
        }

        // Closing wins over available space: no write is accepted after close().
        if (closed) {
            throw new IOException("stream closed");
        }

        // Return the index at which writing should begin; the caller holds the lock.
        return bufferHead;
    }

    // A number of simple methods use instance variables to acquire buffer state (e.g.  how many
    // bytes are free and usable, how many bytes are used, etc.) Since a circular buffer provides
    // one additional free byte, it means that bufferHead cannot be equal to bufferTail because
    // if that's the case, the buffer is in fact empty.
    private int bufferUsed() {
        // Adding buffer.length keeps the dividend non-negative when head has wrapped below tail;
        // e.g. length 5, head 1, tail 3 gives 3 bytes used.
        return (buffer.length + bufferHead - bufferTail) % buffer.length;
    }

    private int bufferFree() {
        // The minus one reserves the sentinel slot; with length 5 and head equal to tail, free is
        // 4.
        return (buffer.length + bufferTail - bufferHead - 1) % buffer.length;
    }

    // Compute how many bytes remain to be read in the buffer given
    // the current read offset.
    private int readRemaining() {
        return (buffer.length + bufferHead - bufferRead) % buffer.length;
    }

    // Increment the write offset and communicate that data can be read.
    private void addToHead(int n) {
        bufferHead = (bufferHead + n) % buffer.length;
        // Stream positions are longs and never wrap, unlike the array offsets.
        streamHead += n;
        buffer.notifyAll();
    }

    // Add to the tail offset that is used to release buffer space.
    private void addToTail(int n) {
        bufferTail = (bufferTail + n) % buffer.length;
        streamTail += n;
        buffer.notifyAll();
    }

    // Advance the buffer and stream read offsets.
    private void addToReadOffset(int n) {
        bufferRead = (bufferRead + n) % buffer.length;
        streamRead += n;
    }

    private void checkClassInvariants() {
        // bufferRead and stream-vs-buffer consistency are not checked here; only ordering of the
        // stream markers and array bounds.
        Preconditions.checkState(streamTail >= 0
                && streamTail <= streamRead
                && streamRead <= streamHead
                && bufferHead >= 0
                && bufferHead < buffer.length
                && bufferTail >= 0
                && bufferTail < buffer.length);
    }

    // An object that the caller can use to access data without worrying about changing read offsets.
    // The buffer's read offset only advances once `close()` (or `auto-close`) is called.
    public class ReadResult implements AutoCloseable {
        private final byte[] buffer;
        private final long streamOffset;
        private final int bufferOffset;
        private final int length;
        private final boolean flush;

        ReadResult(byte[] buffer, int bufferOffset, long streamOffset, int length, boolean flush) {
            this.streamOffset = streamOffset;

            Preconditions.checkNotNull(buffer);
            Preconditions.checkArgument(bufferOffset >= 0 &&
                    (length == -1 || (length >= 0 && bufferOffset + length <= buffer.length)));

            this.buffer = buffer;
            this.bufferOffset = bufferOffset;
            this.length = length;
            this.flush = flush;
        }

        /**
         * Provides access to the actual underlying buffer.  Be careful to limit use of this method
         * to code that needs it, since this will break encapsulation.
         *
         * @return the actual buffer returned by the result
         */
        @SuppressFBWarnings("EI_EXPOSE_REP")
        public byte[] buffer() {
            return buffer;
        }

        /**
         * Return the starting offset of the read result.
         *
         * @return offset of the read result.
         */
        public int offset() {
            return bufferOffset;
        }

        /**
         * Return the length of data available in the buffer.  For data in a
         * {@link ReadResult} as described above, the length could be zero.
         *
         * @return length of data available.
         */
        public int length() {
            return length;
        }

        /**
         * Whether a flush point lies at or before the end of this result.
         *
         * @return {@code true} if the stream was flushed within this result, {@code false} otherwise.
         */
        public boolean flush() {
            return flush;
        }

        public boolean empty() {
            return length <= 0;
        }

        public boolean eos() {
            return length < 0;
        }

        /**
         * Close the results and update the buffer's read offset.
         */
        @SuppressWarnings("resource")
        @Override
        public void close() {
            // This locks the outer buffer array, the same monitor PayloadBuffer uses, because the
            // field shares its name and reference.
            synchronized (buffer) {
                // EOS (-1) and empty results leave the read offset and flush queue untouched, so
                // an empty flush result stays flushed until data passes it.
                if (length > 0) {
                    addToReadOffset(length);
                    // Every flush point up to this result's end is consumed, so a later read does
                    // not report it again.
                    flushQueue.removeUntil(streamOffset + length);
                }
            }
        }

        /**
         * Returns the {@code String} representation of this ReadResult with at most the first 16
         * bytes listed in the {@link #buffer} type, truncated if no EOS occurs within those bytes.
         *
         * @return the String representation of this ReadResult.
         */
        @Override
        public String toString() {
            // Only print up to 16 bytes in the toString() output.
            final byte[] copy = new byte[Math.min(16, Math.max(length, 0))];
            // A length of -1 copies nothing, giving an empty array in the output.
            System.arraycopy(buffer, bufferOffset, copy, 0, copy.length);

            // If the length is -1, then this result contains an EOS, so don't use the ellipsis.
            final boolean truncated = length >= 0 && length != copy.length;
            String arr = Arrays.toString(copy);
            if (truncated) {
                arr = arr.replace("]", ", ...]");
            }

            return "ReadResult{" +
                    "buffer=" + arr +
                    ", offset=" + bufferOffset +
                    ", length=" + length +
                    ", flush=" + flush +
                    '}';
        }
    }

    @VisibleForTesting
    static class FlushQueue {
        private int head;
        private int tail = 0;
        private long[] q;

        FlushQueue(int size) {
            q = new long[size];
        }

        synchronized void flushAt(long streamOffset) {
            // One slot is left empty so head equal to tail always means empty; the queue grows
            // before that slot would be used.
            if (next(head) == tail) {
                expandQueue();
            }

            q[head] = streamOffset;
            head = next(head);
        }

        synchronized boolean flushed(long streamOffset) {
            // Only the oldest pending flush point is examined; points are added in non-decreasing
            // stream order.
            return head != tail && q[tail] <= streamOffset;
        }

        synchronized void removeUntil(long streamOffset) {
            while (head != tail && q[tail] <= streamOffset) {
                tail = next(tail);
            }
        }

        private int next(int i) {
            return (i + 1) % q.length;
        }

        private void expandQueue() {
            long q2[] = new long[q.length * 2];
            if (tail == 0) {
                System.arraycopy(q, 0, q2, 0, q.length);
            } else {
                // The wrapped segment from tail moves to the end of the doubled array, keeping
                // head's part at the front; e.g. size 4, tail 2, head 1 puts entries at 6, 7 and
                // 0.
                System.arraycopy(q, tail, q2, tail + q.length, q.length - tail);
                System.arraycopy(q, 0, q2, 0, head);
                tail += q.length;
            }

            q = q2;
        }

        @VisibleForTesting
        synchronized long[] _getQ() {
            final long[] result;
            if (head >= tail) {
                result = new long[head - tail];
                System.arraycopy(q, tail, result, 0, result.length);
            } else {
                result = new long[q.length - tail + head];
                System.arraycopy(q, tail, result, 0, q.length - tail);
                System.arraycopy(q, 0, result, q.length - tail, head);
            }
            return result;
        }
    }
}
