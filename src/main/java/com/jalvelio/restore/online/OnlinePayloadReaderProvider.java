/*
 * Opens and caches one PayloadReader per provider over a payload stream fetched from the restore
 * session, retrying failed attempts with the retry manager's tracker and delays. from returns the
 * cached reader if there is one; otherwise open requests the stream, wraps it for accounting and
 * decryption, and checks the header's index id against the mount id. When retries run out, the
 * provider marks itself shut down, so isOpen turns false, and it throws RetriesDepletedException.
 * close and closed release the stream and reader and clear both fields, so a later from opens
 * again.
 */
package com.jalvelio.restore.online;

import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.SuppressCloseInputStream;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.restore.RestoreExecutionAccumulator;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.snapshot.InputStreamSnapshotDataInput;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadReader;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnlinePayloadReaderProvider implements PayloadReaderProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlinePayloadReaderProvider.class);

    private final RestoreSession session;
    private final UUID mountId;
    private final DecryptionService decryption;
    private final SecureKey backupKey;
    private final long totalSize;
    private final RangeList rangeList;
    private final RetryManager retryManager;
    private final StringResource strRes;
    private final String payloadName;
    private final int payloadIndex;
    private final int payloadCount;
    private final CancellationToken cancellationToken;
    private final RestoreExecutionAccumulator restoreExecutionAccumulator;
    /**
     * Set only when retries are exhausted and never cleared, so isOpen stays false from then on.
     */
    private boolean shutdown;
    /**
     * Cached reader returned by from; null until the first successful open and again after close.
     */
    private PayloadReader reader;
    /**
     * Raw payload stream under the reader, kept so close can release it together with the reader.
     */
    private InputStream stream;

    OnlinePayloadReaderProvider(RestoreSession session, String payloadName, int payloadIndex, int payloadCount, UUID mountId, RetryManager retryManager,
                                CancellationToken cancellationToken, DecryptionService decryption, SecureKey backupKey, long totalSize, RangeList rangeList, StringResource strRes,
                                RestoreExecutionAccumulator restoreExecutionAccumulator) {
        Preconditions.checkNotNull(strRes, "strRes");
        this.session = session;
        this.payloadName = payloadName;
        this.payloadIndex = payloadIndex;
        this.payloadCount = payloadCount;
        this.mountId = mountId;
        this.decryption = decryption;
        this.backupKey = backupKey;
        this.totalSize = totalSize;
        this.rangeList = rangeList;
        this.retryManager = retryManager;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.restoreExecutionAccumulator = restoreExecutionAccumulator;
    }

    @Override
    public boolean isOpen() {
        return !shutdown;
    }

    @Override
    public PayloadReader from(int id, long totalSize, long firstItemOffset) throws IOException {
        // The cached reader is returned whatever the arguments, so a later call with a different
        // id or offset still gets the first reader.
        if (reader != null) {
            return reader;
        }
        reader = open(id, totalSize, firstItemOffset);
        return reader;
    }

    private PayloadReader open(int id, long totalSize, long firstItemOffset) throws InterruptedIOException, RetriesDepletedException {
        RetryTracker retryTracker = retryManager.getTracker();
        // Reset before the loop so this open starts from a fresh tracker state.
        retryTracker.reset();
        for (; ; ) {
            IOException exception;
            try {
                LOGGER.info(strRes.format("requesting.data.for", payloadName, mountId));
                // The offset sent is the provider's totalSize minus the totalSize argument; for
                // example, 1000 and 400 give 600. The stream is wrapped in an InputStreamTracker
                // bound to the accumulator.
                stream = new InputStreamTracker(session.getPayload(payloadIndex, payloadCount, mountId, this.totalSize - totalSize, rangeList, id, firstItemOffset), restoreExecutionAccumulator);
                exception = null;
            } catch (StoragePlatformException ex) {
                stream = null;
                exception = new IOException(ex);
            } catch (IOException ex) {
                stream = null;
                exception = ex;
            }
            if (stream != null) {
                PayloadReader reader = null;
                try {
                    InputStreamSnapshotDataInput input = new InputStreamSnapshotDataInput(new SuppressCloseInputStream(stream));
                    reader = new PayloadReader(backupKey, decryption, input, null, PayloadReader.CancelEntryHandler.defaultHandler(strRes, cancellationToken));
                    // Reading the header inside this try makes a header failure count as a failed
                    // attempt that can be retried.
                    PayloadHeader header = reader.header();
                    // A mismatch throws IllegalStateException, which is not caught here and so is
                    // not retried.
                    Preconditions.checkState(mountId.equals(header.getIndexId()), "index and payload data mismatch");
                    return reader;
                } catch (IOException ex) {
                    exception = ex;
                    try {
                        // On failure, stream and reader are closed, a close error is attached to
                        // the original as suppressed, and stream is cleared either way.
                        Closeables.close(Arrays.<Closeable>asList(stream, reader));
                    } catch (IOException closeException) {
                        ex.addSuppressed(closeException);
                    } finally {
                        stream = null;
                    }
                }
            }
            // false means the retry budget is spent; the last failure becomes the cause of the
            // thrown exception.
            boolean retry = retryTracker.acquire();
            if (!retry) {
                shutdown = true;
                RetriesDepletedException retriesDepletedException = new RetriesDepletedException();
                retriesDepletedException.initCause(exception);
                throw retriesDepletedException;
            }
            LOGGER.debug("Retry opening payload reader failed.", exception);
            // Whether the server requested the delay picks the log message; retryDelay.delay()
            // then waits before the next attempt.
            RetryManager.RetryDelay retryDelay = retryManager.getDelay();
            LOGGER.info(strRes.format(retryDelay.isServerRequestedDelay() ? "connection.for.0.will.be.retried.in.1.seconds.as.requested.by.server" : "connection.for.0.will.be.retried.in.1.seconds",
                    payloadName, retryDelay.getDelay(TimeUnit.SECONDS), retryTracker.getRetryCount(), retryTracker.getRetryTotal()));
            retryDelay.delay();
        }
    }

    @Override
    public void closed() throws InterruptedIOException {
        // Interruption propagates to the caller, while any other close failure is only logged at
        // debug level.
        try {
            close();
        } catch (InterruptedIOException ex) {
            throw ex;
        } catch (IOException ex) {
            LOGGER.debug("Failed to close payload reader", ex);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally clears both fields even if closing throws, so the next from opens a new
            // stream instead of returning a closed reader.
            Closeables.close(Arrays.<Closeable>asList(stream, reader));
        } finally {
            stream = null;
            reader = null;
        }
    }
}
