package com.jalvelio.common.stream;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.progress.ByteProgressCallback;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import jakarta.annotation.Nonnull;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decouples writes to an output stream. Data is composed of 64 k packets and packets
 * are passed between the calling thread and the writer thread.
 * <p>
 * The decoupling triggers a writer thread to accept bulk data, independent of the calling thread.
 */
public final class DecoupledOutputStream extends FilterOutputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(DecoupledOutputStream.class);

    /**
     * An element in the queue.
     */
    private static class QueueElement {
        public final byte[] buf;
        public final int bytesInBuf;

        public QueueElement(byte[] buf, int bytesInBuf) {
            this.buf = buf;
            this.bytesInBuf = bytesInBuf;
        }
    }

    /**
     * With 16 packets of 64 KiB each, the caller can run up to about 1 MiB ahead of the writer
     * thread.
     */
    private static final int ELEMENT_COUNT = 16;

    /**
     * Packet size
     */
    public static final int PACKET_SIZE = 65536;

    /**
     * Sentinel for flush. To be used as a monitor.
     */
    private final QueueElement flushPill = new QueueElement(null, 0);

    /**
     * Set by the writer after the delegate has been flushed for the pending flush pill.
     * Guarded by the flushPill monitor.
     */
    private boolean flushDone;

    /**
     * Sentinel for close. To be used as a monitor.
     */
    private final QueueElement closePill = new QueueElement(null, 0);

    /**
     * The queue of buffers passed from the caller to the writer.
     */
    private final BlockingQueue<QueueElement> dataQueue;

    /**
     * The queue of packets passed back from the writer to the caller.
     */
    private final ArrayBlockingQueue<byte[]> bufferPool = new ArrayBlockingQueue<>(ELEMENT_COUNT);

    /**
     * A function which is being checked from time to time to interrupt the writer thread.
     */
    private final InterruptCheck interruptCheck;

    /**
     * Exception thrown by writer, to be seen in caller.
     */
    private final AtomicReference<Throwable> writerException = new AtomicReference<>(null);

    /**
     * Set after the writer has terminated looping regardless whether because of an error
     * or after close.
     */
    private final AtomicBoolean isDone = new AtomicBoolean(false);

    /**
     * This is the packet being filled by the caller; null means no pool buffer is currently held.
     * packetBufPos is the fill level, within 0..PACKET_SIZE.
     */
    private byte[] packetBuf = null;

    private int packetBufPos;

    /**
     * The writer thread.
     */
    private final Thread writerThread;

    private final ByteProgressCallback progress;

    private final StringResource strRes;

    /**
     * Only one array is reused for single-byte writes, so write(int) must not be called from more
     * than one thread at once.
     */
    private final byte[] singleByteArray = new byte[1];

    private final AtomicBoolean closeCalled = new AtomicBoolean(false);

    private final ThreadControl threadControl;

    /**
     * @param delegate
     *            The delegated stream. On initialisation the writer thread is started.
     * @param interruptCheck
     *            Function to be called in the writer thread. If the function returns true, the exception is remembered as with any other Exception,
     *            until the caller fetches it by calling any method in this class. Then an InterruptedException is wrapped within an InterruptedIOException.
     *            If null, the writer continues to write on an interrupt.
     * @param threadName
     *            The name of the thread to create. Will be prefixed with "DecoupledOutputStream".
     * @param strRes
     *            For accessing string resources.
     */
    public DecoupledOutputStream(OutputStream delegate, InterruptCheck interruptCheck,
                                 ByteProgressCallback progress, String threadName, @Nonnull StringResource strRes) {
        this(delegate, interruptCheck, progress, threadName, strRes, ThreadControl.INSTANCE);
    }

    /**
     * @param delegate
     *            The delegated stream. On initialisation the writer thread is started.
     * @param interruptCheck
     *            Function to be called in the writer thread. If the function returns true, the exception is remembered as with any other Exception,
     *            until the caller fetches it by calling any method in this class. Then an InterruptedException is wrapped within an InterruptedIOException.
     *            If null, the writer continues to write on an interrupt.
     * @param threadName
     *            The name of the thread to create. Will be prefixed with "DecoupledOutputStream".
     * @param strRes
     *            For accessing string resources.
     * @param threadControl
     *            Thread control object to create the thread and check for interruption. Injected only for unit testing.
     *
     */
    DecoupledOutputStream(OutputStream delegate, InterruptCheck interruptCheck,
                          ByteProgressCallback progress, String threadName, @Nonnull StringResource strRes,
                          @Nonnull ThreadControl threadControl) {
        super(delegate);
        Preconditions.checkNotNull(delegate, "delegate");
        Preconditions.checkNotNull(threadName, "threadName");
        Preconditions.checkNotNull(strRes, "strRes");
        this.threadControl = threadControl;
        this.strRes = strRes;
        this.interruptCheck = interruptCheck != null ? interruptCheck : () -> false;
        // Null callbacks are replaced by no-op defaults, so the writer never needs to check them
        // for null.
        this.progress = progress != null ? progress : ByteProgressCallback.EMPTY;
        this.dataQueue = new LinkedBlockingQueue<>(ELEMENT_COUNT);
        Preconditions.checkState(fillBufferPool(), "failed to fill buffer pool");
        LOGGER.debug("Starting writer thread");
        writerThread = threadControl.newThread(writer, Strings.isNullOrEmpty(threadName) ? "DecoupledOutputStream" : "DecoupledOutputStream " + threadName);
        // The writer starts immediately, unlike in the input stream, so every instance must
        // eventually be closed to end its thread.
        writerThread.start();
    }

    /**
     * @param delegate
     *            The delegated stream. On initialisation the writer thread is started.
     * @param interruptCheck
     *            Function to be called in the writer thread. If the function returns true, the exception is remembered as with any other Exception,
     *            until the caller fetches it by calling any method in this class. Then an InterruptedException is wrapped within an InterruptedIOException.
     *            If null, the writer continues to write on an interrupt.
     * @param strRes
     *            For accessing string resources.
     *
     */
    public DecoupledOutputStream(OutputStream delegate, InterruptCheck interruptCheck, @Nonnull StringResource strRes) {
        this(delegate, interruptCheck, null, "", strRes);
    }

    /**
     * @param delegate
     *            The delegated stream. On initialisation the writer thread is started.
     * @param strRes
     *            For accessing string resources.
     */
    public DecoupledOutputStream(OutputStream delegate, @Nonnull StringResource strRes) {
        this(delegate, null, null, "", strRes);
    }

    private boolean fillBufferPool() {
        for (int i=0; i<ELEMENT_COUNT; i++) {
            if (!bufferPool.offer(new byte[PACKET_SIZE])) {
                return false;
            }
        }
        return true;
    }

    /**
     * If interrupted while waiting, the interrupt flag is restored and a fresh array is returned
     * rather than failing, so the pool can grow past ELEMENT_COUNT. The restored flag is reported
     * by the next assertNoWriterException().
     */
    private byte[] takeBufferFromPool() {
        try {
            return bufferPool.take();
        } catch (InterruptedException e) {
            threadControl.interrupt();
            return new byte[PACKET_SIZE];
        }
    }

    /**
     * Checks for an exception in the writer thread and consumes it (sets it to null) if there is one.
     * A found exception will be thrown in the calling thread.
     *
     * @throws IOException
     *             on account of an exception detected in the writer thread.
     */
    private void assertNoWriterException() throws IOException {
        // getAndSet consumes the stored exception, so any given writer exception is reported to
        // the caller once.
        Throwable ex = writerException.getAndSet(null);
        if (ex == null) {
            if (threadControl.interrupted()) {
                throw new InterruptedIOException("Output interrupted.");
            }
            return;
        }
        // A pending interrupt on the caller takes precedence over the writer's exception; that
        // exception is only logged and attached as the cause.
        if (threadControl.interrupted()) {
            LOGGER.warn(strRes.getString("pending.exception.from.writer.thread.overridden.by.interrupt"), ex);
            InterruptedIOException exception = new InterruptedIOException("Output interrupted.");
            exception.initCause(ex);
            throw exception;
        }
        if (ex instanceof IOException) {
            throw (IOException) ex;
        } else if (ex instanceof InterruptedException) {
            InterruptedIOException exception = new InterruptedIOException("Interrupt in writer thread.");
            exception.initCause(ex);
            throw exception;
        } else if (ex instanceof Error) {
            throw (Error) ex;
        } else {
            throw new IOException("Exception in writer thread.", ex);
        }
    }

    /**
     * Every packet dispatch first reports any writer failure, so a failed writer stops the caller
     * before more data is queued.
     */
    private QueueElement newQueueElement(byte[] buf, int bytesInBuf) throws IOException {
        assertNoWriterException();
        return new QueueElement(buf, bytesInBuf);
    }

    /**
     * Dispatches the currently being built packet buffer, if there is one.
     * Resets the buffer to null.
     * @throws IOException
     */
    private void dispatchBuf() throws IOException {
        if (packetBuf == null) {
            return;
        }
        try {
            if (packetBufPos > PACKET_SIZE) {
                throw new RuntimeException("Build-up buffer overflow");
            }
            dataQueue.put(newQueueElement(packetBuf, packetBufPos));
        } catch (InterruptedException er) {
            // The writer is interrupted as well, so its blocking take() or write also stops.
            writerThread.interrupt();
            throw new InterruptedIOException("Dispatch to writer thread interrupted");
        }
        packetBuf = null;
        packetBufPos = 0;
    }


    /**
     * The write method accumulates packets from the bytes given by the caller.
     * When each packet is ready to its maximum size, it is being written to the data queue.
     * Single bytes are accumulated into the current packet like any other write.
     */
    @Override
    public void write(int b) throws IOException {
        singleByteArray[0] = (byte) b;
        write(singleByteArray, 0, 1);
    }

    /**
     * See {@link #write(byte[], int, int)}.
     */
    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Forwards the write operation to the writer thread.
     *
     * @param b
     *            The data to be written.
     * @param off
     *            The offset in the data to start from.
     * @param len
     *            The number of bytes to be written.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closeCalled.get()) {
            throw new IOException("Stream closed");
        }
        if (packetBuf == null) {
            packetBuf = takeBufferFromPool();
            packetBufPos = 0;
        }
        int avail = PACKET_SIZE - packetBufPos;
        // An exact fit fills the packet and dispatches it at once, without yet taking the next
        // buffer.
        if (len == avail) {
            // Copy to buffer and dispatch
            System.arraycopy(b, off, packetBuf, packetBufPos, len);
            packetBufPos += len;
            dispatchBuf();
        } else if (len < avail) {
            // Copy to buffer and return (in hope of more to follow)
            System.arraycopy(b, off, packetBuf, packetBufPos, len);
            packetBufPos += len;
        } else {
            // A number k of dispatches is needed
            while (len > 0) {
                int s = Math.min(len, avail);
                System.arraycopy(b, off, packetBuf, packetBufPos, s);
                packetBufPos += s;
                off += s;
                len -= s;
                if (s == avail) {
                    dispatchBuf();
                    packetBuf = takeBufferFromPool();
                    packetBufPos = 0;
                    avail = PACKET_SIZE;
                }
            }
        }
    }

    /**
     * Sends the queue a flush pill and waits for it to be consumed.
     */
    @Override
    public void flush() throws IOException {
        LOGGER.debug("Flushing");
        dispatchBuf();
        boolean interrupted;
        // Holding the monitor lets this thread wait on flushPill for the writer's notify after
        // each flush.
        synchronized (flushPill) {
            interrupted = false;
            flushDone = false;
            while (true) {
                try {
                    dataQueue.put(flushPill);
                } catch (InterruptedException e) {
                    interrupted = true;
                    continue;
                }
                // The wait ends when the writer has flushed the delegate or has finished, so it also
                // returns when the writer dies early.
                while (!flushDone && !isDone.get()) {
                    LOGGER.debug("Flush Yield");
                    try {
                        flushPill.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                        LOGGER.debug("Flush Yield interrupted");
                    }
                }
                LOGGER.debug("Flush Yield done");
                if (interrupted) {
                    // Interrupts received while waiting are re-asserted, and
                    // assertNoWriterException() below reports them as an InterruptedIOException.
                    threadControl.interrupt();
                }
                break;
            }
        }
        assertNoWriterException();
        LOGGER.debug("Flushing done");
    }

    /**
     * The close method puts a pill to the data queue and waits for the writer thread
     * to terminate. If the writer thread has already terminated, the delegate stream
     * is closed in the calling thread.
     */
    @Override
    public void close() throws IOException {
        // Only the first call does any work; later calls return without reporting writer errors.
        if (closeCalled.getAndSet(true)) {
            return;
        }
        LOGGER.debug("Closing");
        // If the writer has already ended, nothing remains to consume a close pill, so the
        // delegate is closed here instead.
        IOException dispatchEx = null;
        if (!isDone.get()) {
            try {
                dispatchBuf();
            } catch (IOException ex) {
                dispatchEx = ex;
            }
            boolean interrupted;
            synchronized (closePill) {
                while (true) {
                    try{
                        // The interrupt flag is cleared before put() so put() does not fail
                        // immediately, then restored afterwards.
                        interrupted = threadControl.interrupted();
                        dataQueue.put(closePill);
                        if (interrupted) {
                            threadControl.interrupt();
                        }
                    } catch (InterruptedException e) {
                        threadControl.interrupt();
                        continue;
                    }
                    LOGGER.debug("Waiting for writer thread to end");
                    while (!isDone.get()) {
                        LOGGER.debug("Close Yield");
                        try {
                            closePill.wait();
                        } catch (InterruptedException e) {
                            threadControl.interrupt();
                        }
                    }
                    break;
                }
            }
        } else {
            LOGGER.debug("Performing close in calling thread");
            out.close();
        }
        if (dispatchEx != null) {
            throw dispatchEx;
        }
        assertNoWriterException();
        LOGGER.debug("Closed");
    }

    /**
     * The writer thread.
     */
    private final Runnable writer = new Runnable() {

        @Override
        public void run() {
            QueueElement e;
            try {
                // Throws an InterruptedIOException when the interrupt check function returns true.
                while (true) {
                    boolean interrupted = false;
                    try {
                        interrupted = interruptCheck.isInterrupted();
                    } catch (Throwable err) {
                        LOGGER.error(strRes.format("error.invoking.interrupt.check.function", err.getMessage()), err);
                    }
                    // The notify wakes a caller waiting in flush() before the writer exits.
                    if (interrupted) {
                        synchronized(flushPill) {
                            flushPill.notify();
                        }
                        throw new InterruptedIOException("Writer thread interrupted");
                    }
                    e = dataQueue.take();
                    if (e == flushPill) {
                        // The delegate is flushed before the flush waiter is notified, so data has
                        // reached the delegate when flush() wakes.
                        out.flush();
                        synchronized (flushPill) {
                            flushDone = true;
                            flushPill.notify();
                        }
                    } else if (e == closePill) {
                        LOGGER.debug("Closing delegate stream in writer thread");
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                        break;
                    } else {
                        out.write(e.buf, 0, e.bytesInBuf);
                        // The buffer is returned before progress is reported so the caller can
                        // reuse it as soon as possible.
                        if (!bufferPool.offer(e.buf)) {
                            LOGGER.debug("failed to release buffer to pool");
                        }
                        // Show progress AFTER writing to underlying stream!
                        try {
                            progress.progressByBytes(e.bytesInBuf);
                        } catch (Throwable err) {
                            LOGGER.error(MessageFormat.format(strRes.getString("error.invoking.progress.function.0"), err.getMessage()));
                        }
                    }
                }
            } catch (InterruptedException | InterruptedIOException e1) {
                // Interrupt exception can only mean that interrupt was requested.
                LOGGER.debug("Writer thread interrupted");
                writerException.set(e1);
            } catch (Throwable e2) {
                // Always needs to set writerException because on termination it will be checked.
                // In the calling thread only when the user calls one of the methods of this class
                // will it be discovered.
                writerException.set(e2);
                LOGGER.error(strRes.format("error.in.decoupledoutputstream.writer.thread", e2.getMessage()));
            }
            // clear remaining packets in queue and return them to the pool
            while (!dataQueue.isEmpty()) {
                e = dataQueue.remove();
                if (e != flushPill && e != closePill) {
                    if (!bufferPool.offer(e.buf)) {
                        LOGGER.debug("failed to release buffer to pool");
                    }
                }
            }
            // isDone is set before either monitor is notified, so waiters that recheck it leave
            // their loops.
            isDone.set(true);
            synchronized (flushPill) {
                flushPill.notify();
            }
            synchronized (closePill) {
                closePill.notify();
            }
            // another catch sweep for any data that arrived while the caller was notified
            while (!dataQueue.isEmpty()) {
                e = dataQueue.remove();
                if (e != flushPill && e != closePill) {
                    if (!bufferPool.offer(e.buf)) {
                        LOGGER.debug("failed to release buffer to pool");
                    }
                }
            }
            LOGGER.debug("Writer thread ends");
        }
    };
}
