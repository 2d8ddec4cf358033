/*
 * Runs one TLS connection through an SSLEngine on a single-threaded IO worker. Delegated engine
 * tasks run on a second executor, which hands control back to the IO worker when each task ends.
 * sendAsync (plaintext) and notify (ciphertext) queue tasks that copy data into staging buffers
 * and call runSslEngine, which repeats wrap and unwrap steps while they make progress. Results
 * leave through the abstract callbacks, all called on the IO worker, and the staging buffers and
 * wrap/unwrap calls stay on IO worker tasks. Subclasses call start() to run the engine first;
 * close() sends close_notify before releasing threads, channels and selectors.
 */
package com.jalvelio.network.ssl;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AutoCloseable, so a try-with-resources block ends with close(), which waits for
 * close_notify before releasing resources.
 */
public abstract class AbstractSSLProvider implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSSLProvider.class);

    /**
     * The IO worker's thread name is this prefix plus the connection number; close() compares the
     * full name, while assertIoWorkerThread checks only the prefix.
     */
    private static final String IO_WORKER_PREFIX = "ssl-tunnel-io-worker-";
    private static final String TASK_WORKER_PREFIX = "ssl-tunnel-task-worker-";

    private final SSLEngine engine;

    private final ExecutorService ioWorker;
    private final ExecutorService taskWorkers;

    /**
     * Labels log lines and makes each provider's thread names distinct, which close() relies on to
     * recognise its own IO worker.
     */
    private final int connectionNumber;

    /**
     * Reading and writing use separate keys; close() closes the channels and selectors of both,
     * and flush() casts the write key's channel to SocketChannel.
     */
    private final SelectionKey rKey;
    private final SelectionKey wKey;

    /**
     * The four staging buffers stay in write mode between engine steps: position counts bytes
     * waiting to be wrapped or unwrapped, or output a callback has not yet taken. wrap() and
     * unwrap() flip them for the engine and compact them back.
     */
    private ByteBuffer wrapAppData;
    private ByteBuffer unwrapNetData;
    private ByteBuffer wrapNetData;
    private ByteBuffer unwrapAppData;

    private final int bufferSize;
    private final StringResource strRes;

    /**
     * Set by closeEngine or peerClosedConnection; it stops the fill loops in sendAsync and notify
     * and makes any later closeEngine call return at once.
     */
    private final AtomicBoolean closing = new AtomicBoolean();

    // SSL handshaking could require multiple tries in calling wrap() or unwrap()
    private static final int MAX_TASK_CYCLES = 8;

    /**
     * All four buffers start at bufferSize, and wrap() and unwrap() replace one with a larger
     * buffer when the session needs more. Executor threads are created on first use, and no engine
     * step runs until start() or a queued task.
     */
    AbstractSSLProvider(
            int connectionNumber,
            SelectionKey rKey,
            SelectionKey wKey,
            SSLEngine engine,
            int bufferSize,
            StringResource strRes) {
        this.connectionNumber = connectionNumber;
        this.rKey = rKey;
        this.wKey = wKey;
        this.wrapAppData = ByteBuffer.allocate(bufferSize);
        this.wrapNetData = ByteBuffer.allocate(bufferSize);
        this.unwrapAppData = ByteBuffer.allocate(bufferSize);
        this.unwrapNetData = ByteBuffer.allocate(bufferSize);
        // A limit of 0 makes remaining() report no free space, so the first notify task runs the
        // engine before copying anything; compacting this buffer in unwrap() sets its limit back
        // to the capacity.
        this.unwrapNetData.limit(0);

        this.bufferSize = bufferSize;
        this.strRes = strRes;
        this.engine = engine;

        // Both executors are single-threaded, so IO worker tasks run one at a time in submission
        // order and the order of sendAsync and notify calls is kept.
        this.ioWorker =
                Executors.newSingleThreadExecutor(NamedThreadFactory.create(AbstractSSLProvider.IO_WORKER_PREFIX + connectionNumber));
        this.taskWorkers =
                Executors.newSingleThreadExecutor(NamedThreadFactory.create(AbstractSSLProvider.TASK_WORKER_PREFIX + connectionNumber));
    }

    /**
     * Queues an engine run on the IO worker so any handshake step the engine already needs is
     * taken without waiting for sendAsync or notify.
     */
    protected void start() {
        this.ioWorker.execute(this::runSslEngine);
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public SelectionKey getReadKey() {
        return this.rKey;
    }

    protected SelectionKey getWriteKey() {
        return this.wKey;
    }

    protected int getConnectionNumber() {
        return this.connectionNumber;
    }

    /**
     * Called on the IO worker with decrypted bytes in read mode; bytes left unread are kept by the
     * following compact and offered again with the next delivery.
     */
    public abstract void onInput(ByteBuffer data);

    /**
     * Called on the IO worker with TLS records in read mode; bytes left unread are kept and
     * delivered ahead of later output, and an unchecked exception thrown here propagates out of
     * wrap().
     */
    public abstract void onOutput(ByteBuffer encrypted);

    /**
     * Receives the SSLException thrown by an engine wrap or unwrap; that step then reports no
     * progress.
     */
    public abstract void onFailure(Exception failure);

    /**
     * Called when a wrap or unwrap result reports the handshake FINISHED.
     */
    public abstract void onSuccess();

    /**
     * Called when a wrap or unwrap result reports CLOSED.
     */
    public abstract void onClosed();

    /**
     * Sends close_notify at most once: the flag returns early on a later call, and also when
     * peerClosedConnection already set it.
     */
    private void closeEngine() throws IOException {
        assertIoWorkerThread();
        if (this.closing.getAndSet(true)) {
            return;
        }
        // After closeOutbound, wrapping an empty source makes the engine produce the close record,
        // which wrap() hands to onOutput.
        this.engine.closeOutbound();

        // Clearing drops any plaintext still waiting, so only the close record is produced.
        this.wrapAppData.clear();
        this.wrap();
        // Whatever onOutput left in wrapNetData is flipped and written straight to the channel.
        this.wrapNetData.flip();
        this.flush(this.wrapNetData);
    }

    /**
     * Cleanup failures are only logged at trace level so that the remaining resources still get
     * closed.
     */
    private void closeQuietly(Closeable closeable, String what) {
        try {
            closeable.close();
        } catch (IOException ex) {
            LOGGER.trace("Error closing {}", what, ex);
        }
    }

    /**
     * Waits up to one minute for the IO worker to send close_notify (on the IO worker itself it is
     * sent at once, since a queued task would only run after this one), then always shuts down both
     * executors and closes the channels and selectors. An interrupt during the wait is put back on
     * the thread only after cleanup.
     */
    @Override
    public void close() {
        boolean interrupted = false;
        try {
            Runnable closeEngine =
                    () -> {
                        try {
                            this.closeEngine();
                        } catch (Exception ex) {
                            LOGGER.debug("Error closing SSL engine", ex);
                        }
                    };
            // Matches the full name, so only this connection's IO worker takes the inline path.
            if (Thread.currentThread().getName().equals(IO_WORKER_PREFIX + this.connectionNumber)) {
                closeEngine.run();
            } else {
                // If an earlier close() already shut the executor down, submit is rejected and the
                // generic catch only logs it; a timeout ends the same way, and cleanup runs in
                // every case.
                this.ioWorker.submit(closeEngine).get(1, TimeUnit.MINUTES);
            }
        } catch (InterruptedException ex) {
            interrupted = true;
        } catch (Exception ex) {
            LOGGER.debug("Error submitting task to close SSL engine", ex);
        } finally {
            // shutdownNow discards queued tasks and interrupts a running one, so pending sendAsync
            // or notify work is dropped.
            this.ioWorker.shutdownNow();
            this.taskWorkers.shutdownNow();
            this.closeQuietly(this.rKey.channel(), "channel");
            this.closeQuietly(this.wKey.channel(), "channel");
            this.closeQuietly(this.rKey.selector(), "selector");
            this.closeQuietly(this.wKey.selector(), "selector");
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Repeats the write until the buffer is empty, with no wait between attempts when the channel
     * accepts zero bytes.
     */
    private void flush(ByteBuffer buffer) throws IOException {
        while (buffer.remaining() > 0) {
            ((SocketChannel) (this.wKey.channel())).write(buffer);
        }
    }

    /**
     * Counters for trace output only: op numbers each sendAsync call and the offset is the
     * plaintext total handed in before it, so calls with 10 and 5 bytes get offsets 0 and 10.
     */
    private int nextWrapOp = 0;
    private int nextWrapStreamOffset = 0;

    /**
     * Returns at once; the buffer is read later on the IO worker, so the caller must leave it
     * untouched until then. An empty buffer is only traced and dropped.
     */
    public void sendAsync(final ByteBuffer data) {
        final int op = nextWrapOp++;
        final int streamOffset = nextWrapStreamOffset;
        nextWrapStreamOffset += data.remaining();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(
                    "Wrapping: conn={} op={} so={} data.remaining={}{}",
                    connectionNumber,
                    op,
                    streamOffset,
                    data.remaining(),
                    TraceUtils.hexDumpReadableBuffer(data, "----> ", streamOffset));
        }

        if (data.remaining() > 0) {
            this.ioWorker.execute(
                    () -> {
                        assertIoWorkerThread();

                        LOGGER.trace(
                                "Wrapping2: conn={} op={} so={} closing={}, clientWrap.remaining={}, data.remaining={}",
                                connectionNumber,
                                op,
                                streamOffset,
                                closing,
                                this.wrapAppData.remaining(),
                                data.remaining());

                        // Runs the engine until wrapAppData has room for the whole buffer or
                        // closing is set, since each run wraps pending plaintext out of it.
                        // Example: with 100 bytes free and 300 to send, the loop repeats until at
                        // least 300 are free.
                        while (!closing.get() && this.wrapAppData.remaining() < data.remaining()) {
                            this.runSslEngine();
                            LOGGER.trace(
                                    "Wrapping3: conn={} op={} so={} closing={}, clientWrap.remaining={}, data.remaining={}",
                                    connectionNumber,
                                    op,
                                    streamOffset,
                                    closing,
                                    this.wrapAppData.remaining(),
                                    data.remaining());
                        }
                        // The whole buffer goes in with one put, unlike notify, which splits its
                        // input into pieces.
                        this.wrapAppData.put(data);
                        LOGGER.trace(
                                "Wrapping4: conn={} op={} so={} closing={}, clientWrap.remaining={}, data.remaining={}",
                                connectionNumber,
                                op,
                                streamOffset,
                                closing,
                                this.wrapAppData.remaining(),
                                data.remaining());
                        // Runs the engine once more so the new plaintext is wrapped and sent now
                        // rather than on the next call.
                        this.runSslEngine();
                        LOGGER.trace(
                                "Wrapping5: conn={} op={} so={} closing={}, clientWrap.remaining={}, data.remaining={}",
                                connectionNumber,
                                op,
                                streamOffset,
                                closing,
                                this.wrapAppData.remaining(),
                                data.remaining());
                    });
        }
    }

    /**
     * Trace-only counters for notify, built the same way as those for sendAsync.
     */
    private int nextUnwrapOp = 0;
    private int nextUnwrapStreamOffset = 0;

    /**
     * Feeds network ciphertext to the engine on the IO worker, in pieces that fit the free space
     * of unwrapNetData; the buffer is read later, so the caller must not reuse it.
     */
    void notify(final ByteBuffer data) {
        final int op = nextUnwrapOp++;
        final int streamOffset = nextUnwrapStreamOffset;
        nextUnwrapStreamOffset += data.remaining();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(
                    "Notify: conn={} op={} so={} data.remaining={}{}",
                    connectionNumber,
                    op,
                    streamOffset,
                    data.remaining(),
                    TraceUtils.hexDumpReadableBuffer(data, "----> ", streamOffset));
        }

        if (data.remaining() > 0) {
            this.ioWorker.execute(
                    () -> {
                        assertIoWorkerThread();

                        LOGGER.trace(
                                "Notify2: conn={} op={} so={} closing={}, clientUnwrap.remaining={}, data.remaining={}",
                                connectionNumber,
                                op,
                                streamOffset,
                                closing,
                                this.unwrapNetData.remaining(),
                                data.remaining());

                        // Example: with 100 bytes free and 250 received, 100 are copied and the
                        // engine runs, unwrapping whole records and compacting to free space for
                        // the next piece; the loop ends once all 250 are copied or closing is set.
                        while (!closing.get() && data.remaining() > 0) {
                            // Send it to the engine...
                            if (this.unwrapNetData.remaining() == 0) {
                                // With no free space, the engine runs first so an unwrap can free
                                // room; if it frees none, zero bytes are copied this round.
                                this.runSslEngine();
                                LOGGER.trace(
                                        "Notify2.1: conn={} op={} so={} closing={}, clientUnwrap.remaining={}, data.remaining={}",
                                        connectionNumber,
                                        op,
                                        streamOffset,
                                        closing,
                                        this.unwrapNetData.remaining(),
                                        data.remaining());
                            }
                            int bytesToPut = Math.min(this.unwrapNetData.remaining(), data.remaining());
                            LOGGER.trace(
                                    "Notify3: conn={} op={} so={} closing={}, clientUnwrap.remaining={}, data.remaining={}, bytesToPut={}",
                                    connectionNumber,
                                    op,
                                    streamOffset,
                                    closing,
                                    this.unwrapNetData.remaining(),
                                    data.remaining(),
                                    bytesToPut);
                            // slice(index, length) takes the piece without moving data's position,
                            // so the position is advanced by hand after the copy.
                            ByteBuffer slice = data.slice(data.position(), bytesToPut);
                            this.unwrapNetData.put(slice);
                            data.position(data.position() + bytesToPut);
                            LOGGER.trace(
                                    "Notify4: conn={} op={} so={} closing={}, clientUnwrap.remaining={}, data.remaining={}",
                                    connectionNumber,
                                    op,
                                    streamOffset,
                                    closing,
                                    this.unwrapNetData.remaining(),
                                    data.remaining());
                            // Runs the engine on the new bytes so complete records are decrypted
                            // and passed to onInput.
                            this.runSslEngine();
                            LOGGER.trace(
                                    "Notify5: conn={} op={} so={} closing={}, clientUnwrap.remaining={}, data.remaining={}",
                                    connectionNumber,
                                    op,
                                    streamOffset,
                                    closing,
                                    this.unwrapNetData.remaining(),
                                    data.remaining());
                        }
                    });
        }
    }

    /**
     * Tells the engine that no more inbound data will come; unlike the other engine calls it is
     * not checked to run on the IO worker.
     */
    protected void closeInbound() throws SSLException {
        this.engine.closeInbound();
    }

    /**
     * Marks the connection as closing, which stops the fill loops and makes closeEngine skip
     * sending close_notify.
     */
    protected void peerClosedConnection() {
        this.closing.set(true);
    }

    /**
     * Steps the engine until a step makes no progress. Any exception, including the
     * IllegalStateException from exhausted retries or FINISHED status, is logged as a handshake
     * failure (with the stack trace only at debug level) and closes the provider.
     */
    private void runSslEngine() {
        assertIoWorkerThread();
        try {
            while (this.isHandShaking()) {
                // do nothing here
            }
        } catch (Exception ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn(
                        this.strRes.format(
                                "remote.tunnel.ssl.handshake.failure", this.connectionNumber),
                        ex);
            } else {
                LOGGER.warn(
                        this.strRes.format(
                                "remote.tunnel.ssl.handshake.failure", this.connectionNumber));
            }
            this.close();
        }
    }

    /**
     * Takes one engine step chosen by the handshake status and returns whether runSslEngine's loop
     * should go on.
     */
    private boolean isHandShaking() {
        assertIoWorkerThread();
        boolean progressed;
        switch (this.engine.getHandshakeStatus()) {
            // With no handshake running, wraps if plaintext is pending and unwraps if ciphertext
            // is pending; progress from either keeps the loop going.
            case NOT_HANDSHAKING -> {
                boolean occupied = false;

                if (this.wrapAppData.position() > 0) {
                    occupied = this.wrap();
                }
                if (this.unwrapNetData.position() > 0) {
                    occupied |= this.unwrap();
                }
                progressed = occupied;
            }
            case NEED_WRAP -> progressed = this.wrap();
            case NEED_UNWRAP -> progressed = this.unwrap();
            // Takes one delegated task, runs it on the task worker and then requeues runSslEngine;
            // returning false ends the current loop so the IO worker can handle other tasks
            // meanwhile. A null task requeues nothing.
            case NEED_TASK -> {
                Runnable sslTask = this.engine.getDelegatedTask();
                if (sslTask != null) {
                    this.taskWorkers.execute(
                            () -> {
                                sslTask.run();
                                this.ioWorker.execute(this::runSslEngine);
                            });
                }
                progressed = false;
            }
            // Throwing here sends runSslEngine into its catch, which closes the provider.
            case FINISHED -> throw new IllegalStateException("Finished");
            default -> progressed = true;
        }
        return progressed;
    }

    /**
     * Moves pending plaintext into TLS records and passes them to onOutput. Returns true on
     * progress and false on underflow, close or engine error; onFailure has already been told
     * about an engine error. An overflow retries up to MAX_TASK_CYCLES times and then throws.
     * FINISHED triggers onSuccess.
     */
    private boolean wrap() {
        assertIoWorkerThread();
        // The client wraps client data for the server
        this.wrapAppData.flip();
        int retry = 0;
        while (retry < MAX_TASK_CYCLES) {
            SSLEngineResult wrapResult;
            try {
                wrapResult = this.engine.wrap(this.wrapAppData, this.wrapNetData);
            } catch (SSLException exc) {
                this.onFailure(exc);
                return false;
            }
            switch (wrapResult.getStatus()) {
                case OK:
                    // compact keeps any plaintext the engine did not consume and returns the
                    // buffer to write mode.
                    this.wrapAppData.compact();
                    // Only non-empty output is handed on; compact afterwards keeps what onOutput
                    // did not take.
                    if (this.wrapNetData.position() > 0) {
                        this.wrapNetData.flip();
                        this.onOutput(this.wrapNetData);
                        this.wrapNetData.compact();
                    }
                    if (wrapResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                        this.onSuccess();
                    }
                    return true;
                // The output buffer is too small: it grows to the session's packet size, keeping
                // the bytes already in it, or stays as it is, and the wrap is retried; eight
                // overflows in a row end in IllegalStateException.
                case BUFFER_OVERFLOW:
                    if (this.engine.getSession().getPacketBufferSize() > this.wrapNetData.capacity()) {
                        ByteBuffer buf = ByteBuffer.allocate(this.engine.getSession().getPacketBufferSize());
                        this.wrapNetData.flip();
                        buf.put(this.wrapNetData);
                        LOGGER.trace(
                                "conn={} Growing serverWrap buffer from [pos={}, lim={}, cap={}] to [pos={}, lim={}, cap={}]",
                                this.connectionNumber,
                                this.wrapNetData.position(),
                                this.wrapNetData.limit(),
                                this.wrapNetData.capacity(),
                                buf.position(),
                                buf.limit(),
                                buf.capacity());
                        this.wrapNetData = buf;
                    } else {
                        LOGGER.trace("conn={} serverWrap BUFFER_OVERFLOW, waiting for space", this.connectionNumber);
                    }
                    ++retry;
                    break;
                // Grows or compacts the plaintext buffer and reports no progress, which ends the
                // engine loop.
                case BUFFER_UNDERFLOW:
                    if (this.engine.getSession().getApplicationBufferSize() > this.wrapAppData.capacity()) {
                        ByteBuffer buf = ByteBuffer.allocate(this.engine.getSession().getApplicationBufferSize());
                        buf.put(this.wrapAppData);
                        buf.flip();
                        LOGGER.trace(
                                "conn={} Growing clientWrap buffer from [pos={}, lim={}, cap={}] to [pos={}, lim={}, cap={}]",
                                this.connectionNumber,
                                this.wrapAppData.position(),
                                this.wrapAppData.limit(),
                                this.wrapAppData.capacity(),
                                buf.position(),
                                buf.limit(),
                                buf.capacity());
                        this.wrapAppData = buf;
                    } else {
                        LOGGER.trace(
                                "conn={} Compacting clientWrap buffer [pos={}, lim={}, cap={}]",
                                this.connectionNumber,
                                this.wrapAppData.position(),
                                this.wrapAppData.limit(),
                                this.wrapAppData.capacity());
                        this.wrapAppData.compact();
                    }
                    return false;
                // Once the engine is closed no more records are produced, so this step reports no
                // progress.
                case CLOSED:
                    this.onClosed();
                    return false;
                default:
                    throw new AssertionError();
            }
        }
        // Reached only after MAX_TASK_CYCLES overflows in a row; runSslEngine catches this and
        // closes.
        throw new IllegalStateException("Failed to wrap");
    }

    /**
     * Mirror of wrap() for incoming records. Decrypted data goes to onInput, and FINISHED triggers
     * onSuccess.
     */
    private boolean unwrap() {
        assertIoWorkerThread();
        // The client unwraps data received from the server
        this.unwrapNetData.flip();
        int retry = 0;
        while (retry < MAX_TASK_CYCLES) {
            SSLEngineResult unwrapResult;
            try {
                unwrapResult = this.engine.unwrap(this.unwrapNetData, this.unwrapAppData);
            } catch (SSLException ex) {
                this.onFailure(ex);
                return false;
            }
            switch (unwrapResult.getStatus()) {
                case OK:
                    // compact keeps the bytes of a partial record for the next call.
                    this.unwrapNetData.compact();
                    // Decrypted bytes go to onInput, and compact keeps whatever it left unread.
                    if (this.unwrapAppData.position() > 0) {
                        this.unwrapAppData.flip();
                        this.onInput(this.unwrapAppData);
                        this.unwrapAppData.compact();
                    }
                    if (unwrapResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                        this.onSuccess();
                    }
                    return true;
                // The plaintext buffer is too small for a record: it grows to the session's
                // application buffer size, keeping the decrypted bytes, and the unwrap is retried.
                case BUFFER_OVERFLOW:
                    if (this.engine.getSession().getApplicationBufferSize() > this.unwrapAppData.capacity()) {
                        ByteBuffer buf = ByteBuffer.allocate(this.engine.getSession().getApplicationBufferSize());
                        this.unwrapAppData.flip();
                        buf.put(this.unwrapAppData);
                        LOGGER.trace(
                                "conn={} Growing serverUnwrap buffer from [pos={}, lim={}, cap={}] to [pos={}, lim={}, cap={}]",
                                this.connectionNumber,
                                this.unwrapAppData.position(),
                                this.unwrapAppData.limit(),
                                this.unwrapAppData.capacity(),
                                buf.position(),
                                buf.limit(),
                                buf.capacity());
                        this.unwrapAppData = buf;
                    } else {
                        LOGGER.trace("conn={} serverUnwrap BUFFER_OVERFLOW, waiting for space", this.connectionNumber);
                    }
                    ++retry;
                    break;
                // The bytes held do not yet form a whole record: the buffer grows to the packet
                // size if it is smaller, or is compacted, and notify then adds more bytes.
                case BUFFER_UNDERFLOW:
                    if (this.engine.getSession().getPacketBufferSize() > this.unwrapNetData.capacity()) {
                        ByteBuffer buf = ByteBuffer.allocate(this.engine.getSession().getPacketBufferSize());
                        buf.put(this.unwrapNetData);
                        LOGGER.trace(
                                "conn={} Growing clientUnwrap buffer from [pos={}, lim={}, cap={}] to [pos={}, lim={}, cap={}]",
                                this.connectionNumber,
                                this.unwrapNetData.position(),
                                this.unwrapNetData.limit(),
                                this.unwrapNetData.capacity(),
                                buf.position(),
                                buf.limit(),
                                buf.capacity());
                        this.unwrapNetData = buf;
                    } else {
                        LOGGER.trace(
                                "conn={} Compacting clientUnwrap buffer [pos={}, lim={}, cap={}]",
                                this.connectionNumber,
                                this.unwrapNetData.position(),
                                this.unwrapNetData.limit(),
                                this.unwrapNetData.capacity());
                        this.unwrapNetData.compact();
                    }
                    return false;
                case CLOSED:
                    this.onClosed();
                    return false;
                default:
                    throw new AssertionError();
            }
        }
        throw new IllegalStateException("Failed to unwrap");
    }

    /**
     * Accepts any thread whose name starts with the IO prefix, another connection's IO worker
     * included; Guava's checkState throws IllegalStateException otherwise.
     */
    private static void assertIoWorkerThread() {
        Preconditions.checkState(
                Thread.currentThread().getName().startsWith(IO_WORKER_PREFIX), "Not running in IO worker thread");
    }
}
