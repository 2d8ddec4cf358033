/*
 * Parses a streamed binary backup payload response as a state machine. Each one-byte code decides
 * how the following bytes are read: fixed-size big-endian fields are assembled across content
 * chunks, and parsing returns to reading codes once a field is complete. Position acknowledgements
 * release buffered data in the view and report progress, stop codes pass an item id on, progress
 * codes report the remote processed position, and an error code collects the rest of the body.
 * Terminal codes store a sentinel in result. When the exchange ends, onComplete inspects it to log
 * the outcome, mark the connection closed where needed and release the latch that awaitSuccess
 * waits on. Every received chunk is also recorded in a history, so unexpected bytes can be
 * reported with a hexdump.
 */
package com.jalvelio.cloud.backuppayload.jetty;

import com.jalvelio.cloud.BackupPayloadCancelledException;
import com.jalvelio.cloud.BackupPayloadTimeoutException;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.ErrorList;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.cloud.StopItemCallback;
import com.jalvelio.cloud.StoragePlatformClient;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupPayloadResponseListener implements Response.CompleteListener, Response.ContentListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupPayloadResponseListener.class);

    /**
     * Parser state: CODE expects a code byte, POSITION, STOP and PROGRESS expect a fixed-size
     * field, ERROR consumes everything that follows, and IMPORTED and CANCEL accept no more
     * content.
     */
    private enum State {
        CODE,
        POSITION,
        PROGRESS,
        IMPORTED,
        ERROR,
        CANCEL,
        STOP
    }


    /**
     * Sentinels are told apart by identity, not content, since all are empty; the array stored on
     * an error code is also empty but a separate instance, so it matches none of them.
     */
    private static final byte[] PENDING = new byte[0];
    private static final byte[] SUCCESS = new byte[0];
    private static final byte[] CANCELLED = new byte[0];

    private final StoragePlatformClient client;
    private final String payloadName;
    private final TimeoutTimer idleTimer;
    private final AtomicBoolean connectionOpen;
    private final AtomicBoolean success = new AtomicBoolean();
    private final BackupVirtualPayloadStreamView view;
    private final RetryTracker retryTracker;
    private final StopItemCallback stopItemCallback;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final ErrorManager errorManager;
    private final CountDownLatch completionLatch = new CountDownLatch(1);
    /**
     * Holds PENDING until a terminal code arrives, then SUCCESS, CANCELLED or the accumulated
     * error body.
     */
    private final AtomicReference<byte[]> result = new AtomicReference<>(PENDING);
    private final AtomicLong responseLength = new AtomicLong();
    /**
     * Reusable accumulators for the fixed-size fields: 8 bytes for a position, 4 for an item id,
     * and 12 for a position plus a processed file count; each is cleared after its field is
     * decoded, so the next field starts at offset 0.
     */
    private final ByteBuffer positionBuffer = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.BIG_ENDIAN);
    private final ByteBuffer stopBuffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.BIG_ENDIAN);
    private final ByteBuffer progressBuffer = ByteBuffer.allocate(Long.BYTES + Integer.BYTES).order(ByteOrder.BIG_ENDIAN);
    private final AtomicReference<State> state = new AtomicReference<>(State.CODE);
    private final BackupProgressCallback progressCallback;
    private final BackupPayloadResponseHistory history = new BackupPayloadResponseHistory();

    BackupPayloadResponseListener(
        StoragePlatformClient client,
        String payloadName,
        TimeoutTimer idleTimer,
        AtomicBoolean connectionOpen,
        BackupVirtualPayloadStreamView view,
        RetryTracker retryTracker,
        StopItemCallback stopItemCallback,
        CancellationToken cancellationToken,
        StringResource strRes,
        BackupProgressCallback progressCallback,
        ErrorManager errorManager
    ) {
        Preconditions.checkNotNull(strRes, "strRes");
        this.client = client;
        this.payloadName = payloadName;
        this.idleTimer = idleTimer;
        this.connectionOpen = connectionOpen;
        this.view = view;
        this.retryTracker = retryTracker;
        this.stopItemCallback = stopItemCallback;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.progressCallback = progressCallback;
        this.errorManager = errorManager;
    }

    /**
     * True only when onComplete ran within the timeout and saw the SUCCESS sentinel; a timeout or
     * any other outcome gives false.
     */
    boolean awaitSuccess(long timeout, TimeUnit unit) throws InterruptedException {
        return completionLatch.await(timeout, unit) && success.get();
    }

    /**
     * Copies as many bytes as both buffers allow straight into the target's backing array and
     * advances both positions, so a field split across chunks is assembled over several calls. For
     * an 8-byte position, a 3-byte chunk leaves the target at 3 and returns false; a following
     * 10-byte chunk copies 5 more, returns true and leaves 5 bytes in content for the next code.
     */
    private boolean tryFillBuffer(ByteBuffer content, ByteBuffer target) {
        int bytesToCopy = Math.min(content.remaining(), target.remaining());
        int targetOffset = target.position(); // current fill position of the target
        content.get(target.array(), targetOffset, bytesToCopy);
        target.position(targetOffset + bytesToCopy);
        return !target.hasRemaining();
    }

    @Override
    public void onContent(Response response, ByteBuffer content) {
        // The whole chunk goes to the history before parsing; add reads only through a slice, so
        // content's position is still at the start for the parser.
        responseLength.addAndGet(content.remaining());
        history.add(content);
        // Kept so each code's offset can be given to the history relative to the start of this
        // chunk, which is the message the history just stored.
        int initialPosition = content.position();
        // Any data, including part of a field, counts as activity for the idle timeout.
        idleTimer.reset();
        while (content.hasRemaining()) {
            switch (state.get()) {
                case CODE:
                    history.markCode(content.position() - initialPosition);
                    byte code = content.get();
                    onCode(code);
                    break;

                case POSITION:
                    if (tryFillBuffer(content, positionBuffer)) {
                        positionBuffer.flip();
                        long position = positionBuffer.getLong();
                        positionBuffer.clear();
                        // The retry tracker is restarted only when release reports a positive
                        // count; progress is reported either way.
                        int released = view.release(position);
                        if (released > 0) {
                            // position was moved forward, notify the tracker
                            retryTracker.reset(); // restart retry-tracking
                        }

                        progressCallback.progress(position);
                        LOGGER.debug("Releasing backup payload position {}, {} buffers for index {}", position, released, payloadName);
                        state.set(State.CODE); // go back to code expectation state
                    }
                    break;

                case STOP:
                    if (tryFillBuffer(content, stopBuffer)) {
                        stopBuffer.flip();
                        int itemId = stopBuffer.getInt();
                        stopBuffer.clear();
                        stopItemCallback.stopItem(itemId);
                        LOGGER.debug(
                            "Backup payload response content instruction processed to stop sending item {} for index {}",
                            itemId,
                            payloadName
                        );
                        state.set(State.CODE); // go back to code expectation state
                    }
                    break;

                case PROGRESS:
                    if (tryFillBuffer(content, progressBuffer)) {
                        progressBuffer.flip();
                        long currentPosition = progressBuffer.getLong();
                        int currentFileProcessedCount = progressBuffer.getInt();
                        progressBuffer.clear();
                        progressCallback.currentProcessedProgress(currentPosition, currentFileProcessedCount);
                        LOGGER.debug(
                            "Current processed position on SP {}, current processed file count {} for index {}",
                            currentPosition,
                            currentFileProcessedCount,
                            payloadName
                        );
                        state.set(State.CODE); // go back to code expectation state
                    }
                    break;

                // IMPORTED and CANCEL are terminal, so any byte after them breaks the protocol,
                // and the exception propagates out of onContent.
                case IMPORTED:
                    throw new IllegalStateException("Backup payload response content received after IMPORTED for index " + payloadName);

                case CANCEL:
                    throw new IllegalStateException("Backup payload response content received after CANCEL for index " + payloadName);

                // Everything after an error code is the error body; each chunk is appended to the
                // bytes collected so far, and onComplete later parses the whole as JSON.
                case ERROR:
                    byte[] data = result.get();
                    int remaining = content.remaining();
                    if (data != PENDING) {
                        byte[] bytes = Arrays.copyOf(data, data.length + remaining);
                        content.get(bytes, data.length, remaining);
                        result.set(bytes);
                    } else {
                        byte[] bytes = Memory.newByteArray(remaining);
                        content.get(bytes);
                        result.set(bytes);
                    }
                    break;

                default:
                    throw new IllegalStateException("unknown backup payload response state: " + state);
            }
        }
    }

    /**
     * Maps one code byte to the next state; only terminal codes touch result, and an unknown code
     * throws with the history hexdump so the surrounding bytes show up in the message.
     */
    private void onCode(byte b) {
        switch (b) {
            case 0x0: // position acknowledgement
                state.set(State.POSITION);
                break;

            case 0x1: // Backup done
                state.set(State.IMPORTED);
                result.set(SUCCESS);
                break;

            case 0x2: // Some error happened on the SP side
                state.set(State.ERROR);
                result.set(new byte[0]);
                break;

            case 0x3: // stop sending the backup payload data of itemID
                state.set(State.STOP);
                break;

            case 0x4: // Backup cancelled
                state.set(State.CANCEL);
                result.set(CANCELLED);
                // Also cancels the shared token, naming the storage platform as the source, so
                // work observing that token can stop.
                cancellationToken.cancel(CancellationSource.STORAGE_PLATFORM);
                break;
            
            case 0x6: // Processed progress
                state.set(State.PROGRESS);
                break;

            default:
                throw new IllegalStateException(
                    String.format(
                        "Unknown backup payload response type 0x%02x in %s: %s",
                        b,
                        payloadName,
                        history.historyWithTotals()
                    )
                );
        }
    }

    @Override
    public void onComplete(Result result) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Backup payload response for index {} received {} bytes", payloadName, responseLength.get());
        }
        try {
            byte[] data = this.result.get();
            if (data == SUCCESS) {
                
                LOGGER.debug(strRes.format("backup.payload.upload.request.succeeded.for.index", payloadName));

                success.set(true);
                // Reports the view's head position as the final progress point.
                progressCallback.progress(view.getHeadPosition());
            } else if (data == CANCELLED) {
                LOGGER.info(strRes.format("backup.cancelled.remotely.for.index", payloadName));
            } else if (result.getResponse().getStatus() == HttpStatus.LOCKED_423) {
                LOGGER.warn(strRes.format("failed.to.send.backup.payload.for.index.the.backup.account.is.locked.on.the.storage.platform", payloadName));
                connectionOpen.set(false);
            } else if (data == PENDING) {
                boolean timedOut = result.getFailure() instanceof BackupPayloadTimeoutException;
                boolean userCancelled = result.getFailure() instanceof BackupPayloadCancelledException;
                if (!userCancelled && !timedOut) {
                    LOGGER.warn(strRes.format("backup.payload.response.for.index.terminated.unexpectedly", payloadName));
                }
                if (LOGGER.isDebugEnabled()) {
                    if (result.isSucceeded()) {
                        LOGGER.debug(
                            "Backup payload response for index {} succeeded: status {}, reason {}",
                            payloadName,
                            result.getResponse().getStatus(),
                            result.getResponse().getReason()
                        );
                    } else {
                        LOGGER.debug("Backup payload response for index {} failed", payloadName, result.getFailure());
                    }
                }
                connectionOpen.set(false);
            } else { // something went wrong which is not cancellation or success
                // Data holds the bytes collected after an error code. They are parsed as a JSON
                // error list and resolved together with the HTTP status into an exception, which
                // is logged, not thrown.
                try {
                    ErrorList errorList = client.parseJsonEntity(data, ErrorList.class);
                    StoragePlatformException storagePlatformException =errorManager.resolve( 
                        result.getResponse().getStatus(),
                        errorList);
                    LOGGER.warn(
                        strRes.format("failed.to.send.backup.payload.for.index.due.to.an.error.on.the.storage.platform", payloadName),
                        storagePlatformException
                    );
                    
                } catch (IOException ex) {
                    // A parse failure is wrapped with the history hexdump so the raw response
                    // bytes appear in the log.
                    IOException ex2 = new IOException(String.format("Failed to parse error list (%s)", history.historyWithTotals()), ex);
                    LOGGER.warn(strRes.format("failed.to.send.backup.payload.for.index.due.to.an.error.on.the.storage.platform", payloadName), ex2);
                } finally {
                    // Every error path marks the connection closed, whether or not parsing
                    // succeeded.
                    connectionOpen.set(false);
                }
            }
        } finally {
            // Released in finally so awaitSuccess wakes even if logging or parsing throws.
            completionLatch.countDown();
        }
    }
}
