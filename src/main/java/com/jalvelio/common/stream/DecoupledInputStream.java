package com.jalvelio.common.stream;

import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decouples reads from an input stream. Forwarded reads pass through a
 * queue of byte array buffers.
 * <p>
 * The decoupling triggers a reader thread to read up-front into the next
 * buffer, independent of the calling thread.
 */
public class DecoupledInputStream extends FilterInputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(DecoupledInputStream.class);

    /**
     * An element in the queue.
     */
    private static class QueueElement {
        /**
         * The array comes from bufferPool and goes back to it in ensureCurrentBuffer() once the caller has drained
         * it.
         */
        public final byte[] buf;
        public final int bytesInBuf;
        /**
         * This is the only mutable field, and only the calling thread advances it; the range
         * 0..bytesInBuf marks the bytes still left to hand out.
         */
        public int offset;

        public QueueElement(byte[] buf, int bytesInBuf) {
            this.buf = buf;
            this.bytesInBuf = bytesInBuf;
            offset = 0;
        }
    }

    /**
     * Sentinel for end of stream.
     */
    private static final QueueElement END_OF_STREAM = new QueueElement(null, 0);

    /**
     * Sentinel pill for reader thread exceptions.
     */
    private static final QueueElement EXCEPTION_IN_READER = new QueueElement(null, 0);

    /**
     * With 64 buffers of 64 KiB each, the reader can hold at most about 4 MiB read ahead of the
     * caller.
     */
    private static final int ELEMENT_COUNT = 64;

    private static final int ELEMENT_BUF_SIZE = 65536;

    /**
     * The queue of buffers passed from the reader to the caller.
     */
    private final BlockingQueue<QueueElement> bufferQueue = new LinkedBlockingQueue<>(ELEMENT_COUNT);

    /**
     * A pool of buffers usable for filling from the delegate.
     * If the queue gets full the caller is blocked, but still we need another buffer
     * to let the delegate read into.
     * Hence a pool of recycled buffers in the reader thread.
     */
    private ArrayBlockingQueue<byte[]> bufferPool = new ArrayBlockingQueue<>(ELEMENT_COUNT);

    private final InterruptCheck interruptCheck;

    /**
     * Exception thrown by reader, to be seen in caller.
     */
    private AtomicReference<Throwable> readerException = new AtomicReference<>(null);

    /**
     * The buffer currently being drained by the caller.
     */
    private QueueElement current;

    /**
     * Set to true when the stream is exhausted.
     */
    private boolean done = false;

    /**
     * The reader thread. Created and started lazily.
     */
    private Thread readerThread;

    /**
     * Signals that the reader is done, i.e. with end-of-data or in exception state.
     */
    private final CountDownLatch readerDoneSignal = new CountDownLatch(1);

    private final ThreadControl threadControl;
    private final String threadName;

    /**
     *
     * @param in
     *            The delegated stream.
     * @param interruptCheck
     *            Function to be called in the reader thread, interrupting read if the function returns true.
     *            If null, the reader continues to read on an interrupt.
     */
    public DecoupledInputStream(InputStream in, InterruptCheck interruptCheck) {
        this(in, interruptCheck, "", ThreadControl.INSTANCE);
    }

    /**
     *
     * @param in
     *            The delegated stream.
     * @param interruptCheck
     *            Function to be called in the reader thread, interrupting read if the function returns true.
     *            If null, the reader continues to read on an interrupt.
     * @param threadControl
     *            Thread control object to create the thread and check for interruption. Injected only for unit testing.
     */
    DecoupledInputStream(InputStream in, InterruptCheck interruptCheck, String threadName, ThreadControl threadControl) {
        super(in);
        Preconditions.checkNotNull(in, "in");
        this.threadControl = threadControl;
        this.threadName = threadName;
        // A null interruptCheck is replaced by one that never interrupts, so the reader loop can
        // call it without a null check.
        this.interruptCheck = interruptCheck != null ? interruptCheck : () -> false;
        // The pool is filled once, here; the reader blocks on take() when every buffer is queued
        // or in use.
        Preconditions.checkState(fillBufferPool(), "failed to fill buffer pool");
    }

    private boolean fillBufferPool() {
        for (int i=0; i<ELEMENT_COUNT; i++) {
            if (!bufferPool.offer(new byte[ELEMENT_BUF_SIZE])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the reader thread.
     */
    private void startThread() {
        LOGGER.debug("Starting reader thread");
        // The thread starts only on the first read-style call, so a stream that is constructed and
        // then closed unread never spawns a thread.
        readerThread = threadControl.newThread(reader, Strings.isNullOrEmpty(threadName) ? "DecoupledInputStream" : "DecoupledInputStream " + threadName);
        readerThread.start();
        // This yields so the new reader can begin filling buffers before the caller blocks on
        // take().
        threadControl.yieldThread();
    }

    /**
     * Makes the next buffer to be drained current, if the current one is exhausted.
     * Sets the current buffer to null when the stream is done.
     *
     * @throws IOException
     *             On error
     */
    private void ensureCurrentBuffer() throws IOException {
        // A new element is fetched only when none is held or the current one is fully drained. The
        // drained buffer is returned to the pool first so the reader can refill it.
        if ((current == null) || (current.offset >= current.bytesInBuf)) {
            if (current != null) {
                if (!bufferPool.offer(current.buf)) {
                    LOGGER.debug("failed to release buffer to pool");
                }
            }
            try {
                // After the end or error sentinel is seen, the queue is not read again, because
                // the reader has already exited.
                if (done) {
                    current = null;
                } else {
                    if (readerThread == null) {
                        startThread();
                    }
                    current = bufferQueue.take();
                    if (current == END_OF_STREAM) {
                        done = true;
                        current = null;
                    } else if (current == EXCEPTION_IN_READER) {
                        done = true;
                        Throwable e = readerException.get();
                        if (e instanceof IOException) {
                            throw (IOException) e;
                        } else if (e instanceof InterruptedException) {
                            // This is rethrown into the catch below, which converts it to an
                            // InterruptedIOException.
                            throw (InterruptedException) e;
                        } else {
                            throw (RuntimeException) e;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // The caller is left with no current buffer, so a later read goes back to take().
                current = null;
                InterruptedIOException exception = new InterruptedIOException("Read interrupted.");
                exception.initCause(e);
                throw exception;
            }
        }
    }

    @Override
    public int read() throws IOException {
        ensureCurrentBuffer();
        if (current != null) {
            // The mask maps the signed byte into 0..255, keeping -1 free to mean end of stream.
            return (current.buf[current.offset++] & 0xff);
        }
        return -1;
    }

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        ensureCurrentBuffer();
        if (current != null) {
            int available = current.bytesInBuf - current.offset;
            // A read returns at most what is left in the current buffer, so it can return fewer
            // bytes than requested even before the end of stream.
            int numBytesToCopy = Math.min(len, available);
            System.arraycopy(current.buf, current.offset, b, off, numBytesToCopy);
            current.offset += numBytesToCopy;
            return numBytesToCopy;
        }
        return -1;
    }

    @Override
    public int available() throws IOException {
        // This may start the reader thread and block until the first buffer arrives. It reports
        // only what remains in the current buffer.
        ensureCurrentBuffer();
        if (current == null) {
            return 0;
        }
        return current.bytesInBuf - current.offset;
    }

    @Override
    public void close() throws IOException {
        LOGGER.debug("Close called");
        if (readerThread != null) {
            LOGGER.debug("Waiting for reader thread to terminate.");
            // The reader is interrupted only while it is still running; the latch is released
            // after the reader closes the delegate stream.
            if (readerDoneSignal.getCount() != 0) {
                readerThread.interrupt();
            }
            try {
                // This waits even after an interrupt, so the delegate stream has been closed by
                // the reader when close() returns.
                readerDoneSignal.await();
            } catch (InterruptedException e) {
                InterruptedIOException exception = new InterruptedIOException("Reader thread interrupted.");
                exception.initCause(e);
                throw exception;
            }
        } else {
            in.close();
        }
        LOGGER.debug("Exiting Close");
    }

    /**
     * The reader thread.
     */
    private final Runnable reader = new Runnable() {

        // Keeps retrying after interrupts so the caller, blocked in take(), is always woken by a
        // sentinel.
        private void ensurePut(QueueElement poisonPill) {
            while (true) {
                try {
                    bufferQueue.put(poisonPill);
                    break;
                } catch (InterruptedException e) {
                    // retry until the pill is queued
                }
            }
        }

        @Override
        public void run() {
            try {
                LOGGER.debug("Starting to read from delegate stream");
                byte[] buf = bufferPool.take();
                int size;
                // Reads stop only at -1; a zero-length read loops again without queueing anything.
                while ((size = in.read(buf, 0, ELEMENT_BUF_SIZE)) > -1) {
                    boolean interrupted = false;
                    try {
                        // A failing check is logged and treated as not interrupted, so the read
                        // continues.
                        interrupted = interruptCheck.isInterrupted();
                    } catch (Exception e) {
                        LOGGER.error("Interrupt check function threw an exception: " + e.getMessage(), e);
                    }
                    if (interrupted) {
                        LOGGER.debug("Interrupting reader thread as requested by interrupt check function.");
                        throw new InterruptedIOException("Reader thread interrupted.");
                    }
                    if (size > 0) {
                        bufferQueue.put(new QueueElement(buf, size));
                        // The filled buffer now belongs to the queue, so a fresh one is taken from
                        // the pool, blocking while all buffers are in use.
                        buf = bufferPool.take();
                    }
                }
                LOGGER.debug("Done reading from delegate stream");
            } catch (Exception e) {
                readerException.set(e);
                if (e instanceof InterruptedException) {
                    // Interrupt exception can only mean that interrupt was requested by caller
                    LOGGER.debug("Reader thread interrupted");
                } else {
                    LOGGER.debug("Error in reader thread: " + e.getMessage());
                }
                // No further data needed, so clean the queue for the exception pill
                bufferQueue.clear();
                ensurePut(EXCEPTION_IN_READER);
            }
            try {
                LOGGER.debug("Closing delegate stream");
                in.close();
            } catch (IOException e) {
                LOGGER.error("Error closing delegate stream: " + e.getMessage());
            }
            LOGGER.debug("Signalling end of queue and reader thread termination");
            // This is also put after an exception pill; ensureCurrentBuffer() stops at the first sentinel, so this
            // second one is never read.
            ensurePut(END_OF_STREAM);
            readerDoneSignal.countDown();
            LOGGER.debug("Exiting reader thread");
        }
    };
}
