/*
 * Streams one backup payload to the storage platform as a PATCH request whose body is fed through
 * a Jetty DeferredContentProvider, and reconnects with a resume position when the connection
 * drops. ensureOpen builds and sends each request: the first attempt carries no status, and every
 * later one spends a retry slot, waits, asks the session for the server's position and replays the
 * view's buffers from there. write queues buffers on the current provider and advances position.
 * abort ends an open request, and close ends the content and polls the response listener until
 * success, idle timeout or a non-system cancellation.
 */
package com.jalvelio.cloud.backuppayload.jetty;

import com.jalvelio.cloud.BackupPayloadCancelledException;
import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupPayloadRetriesExceededException;
import com.jalvelio.cloud.BackupPayloadStatus;
import com.jalvelio.cloud.BackupPayloadTimeoutException;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.cloud.StopItemCallback;
import com.jalvelio.cloud.StoragePlatformClient;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.DeferredContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpHeaderValue;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupPayloadConnection implements Closeable {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupPayloadConnection.class);

  private final BackupSession session;
  private final BackupPayloadDescriptor payloadDescriptor;
  private final StringResource strRes;
  private final BackupVirtualPayloadStreamView view;
  private final StoragePlatformClient client;
  private final long connectionPoolSize;
  private final long smallFileThreshold;
  private final TimeoutTimer idleTimer;
  private final Runnable activityNotification;
  private final StopItemCallback stopItemCallback;
  private final RetryManager retryManager;
  /**
   * Set only after request, provider and listener are assigned in ensureOpen, and cleared by
   * abort; the same instance is handed to each response listener.
   */
  private final AtomicBoolean open = new AtomicBoolean();
  /**
   * Set by close and by the paths that give up for good (retries exhausted, interrupted delay or
   * status query); a second close sees it and returns early.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  private final CancellationToken cancellationToken;
  private final BackupProgressCallback progress;
  private final Supplier<DeferredContentProvider> deferredContentProviderSupplier;
  private final ErrorManager errorManager;

  /**
   * Separate callbacks let fresh writes and replayed buffers log under different failure messages
   * for the same payload.
   */
  private final Callback logWriteFailureCallback;
  private final Callback logResumeFailureCallback;
  private final TelemetrySession telemetrySession;

  /**
   * Replaced on every reconnect, so write always offers to the provider of the most recent
   * request.
   */
  private DeferredContentProvider deferredOutput;

  private BackupPayloadResponseListener responseListener;

  private Request request;

  /**
   * Counts every byte passed to write across all attempts; a resume never rewinds it.
   */
  private long position;

  /**
   * Number of requests sent; zero means the next attempt is a fresh start and that close has
   * nothing to finish.
   */
  private int connectionCount = 0;

  BackupPayloadConnection(
    StoragePlatformClient client,
    BackupSession session,
    BackupPayloadDescriptor payloadDescriptor,
    StringResource strRes,
    long connectionPoolSize,
    long smallFileThreshold,
    TimeoutTimer idleTimer,
    Runnable activityNotification,
    RetryManager retryManager,
    CancellationToken cancellationToken,
    BackupVirtualPayloadStreamView view,
    StopItemCallback stopItemCallback,
    BackupProgressCallback progress,
    ErrorManager errorManager,
    TelemetrySession telemetrySession
  ) {
    // Supplies a new empty provider per attempt, because a provider is closed once its request
    // ends.
    this(
      client,
      session,
      payloadDescriptor,
      strRes,
      connectionPoolSize,
      smallFileThreshold,
      idleTimer,
      activityNotification,
      retryManager,
      cancellationToken,
      view,
      stopItemCallback,
      progress,
      () -> new DeferredContentProvider(new ByteBuffer[0]),
      errorManager,
      telemetrySession
    );
  }

  BackupPayloadConnection(
    StoragePlatformClient client,
    BackupSession session,
    BackupPayloadDescriptor payloadDescriptor,
    StringResource strRes,
    long connectionPoolSize,
    long smallFileThreshold,
    TimeoutTimer idleTimer,
    Runnable activityNotification,
    RetryManager retryManager,
    CancellationToken cancellationToken,
    BackupVirtualPayloadStreamView view,
    StopItemCallback stopItemCallback,
    BackupProgressCallback progress,
    Supplier<DeferredContentProvider> deferredContentProviderSupplier,
    ErrorManager errorManager,
    TelemetrySession telemetrySession
  ) {
    // Only strRes is checked, since the failure callbacks and every log message depend on it.
    Preconditions.checkNotNull(strRes, "strRes");

    this.telemetrySession = telemetrySession;
    this.client = client;
    this.strRes = strRes;
    this.payloadDescriptor = payloadDescriptor;
    this.connectionPoolSize = connectionPoolSize;
    this.smallFileThreshold = smallFileThreshold;
    this.idleTimer = idleTimer;
    this.activityNotification = activityNotification;
    this.stopItemCallback = stopItemCallback;
    this.retryManager = retryManager;
    this.cancellationToken = cancellationToken;
    this.session = session;
    this.view = view;
    this.progress = progress;

    this.position = 0;
    this.connectionCount = 0;
    this.deferredContentProviderSupplier = deferredContentProviderSupplier;
    this.errorManager = errorManager;
    this.logWriteFailureCallback = createLogFailureCallback("failure.sending.backup.payload.for.index.0");
    this.logResumeFailureCallback = createLogFailureCallback("failure.resuming.backup.payload.for.index.0");

    this.request = null;
    this.deferredOutput = null;
    this.responseListener = null;
  }

  /**
   * Builds a callback that ignores success and, on failure, logs the message for failureKey with
   * the payload name as its first argument.
   */
  private Callback createLogFailureCallback(String failureKey) {
    return new Callback() {
      private final AtomicReference<Throwable> reference = new AtomicReference<>();

      @Override
      public void succeeded() {
      }

      @Override
      public void failed(Throwable x) {
        // Skips a failure that is the same throwable as the last one seen, so a provider failing
        // each queued buffer with one exception logs it once.
        Throwable previous = reference.getAndSet(x);
        if (previous == x) {
          return;
        }

        boolean timedOut = x instanceof BackupPayloadTimeoutException;
        boolean userCancelled = x instanceof BackupPayloadCancelledException;

        // Timeouts and user cancellations are reported elsewhere, so they are not logged as send
        // failures.
        if (userCancelled || timedOut) {
          return;
        }
        LOGGER.error(
          MessageFormat.format(
            strRes.getString(failureKey),
            payloadDescriptor.getName()
          ), x
        );
      }
    };
  }

  /**
   * Builds a URL such as
   * location/mountId/files?session=S&smallFileThreshold=T&payloadIndex=1&payloadCount=3 and adds
   * itemId, itemPosition and payloadPosition when resuming; Expect: 100-continue lets the server
   * refuse before the body is sent.
   */
  private Request createPayloadOutputRequest(BackupPayloadStatus status) {

    //
    // Create the request URL, specifying the payload index
    //
    StringBuilder path = new StringBuilder()
      .append(session.getEntityLocation())
      .append('/')
      .append(payloadDescriptor.getMountId().toString())
      .append("/files?session=")
      .append(session.getSessionId());
    path
      .append("&smallFileThreshold=")
      .append(Long.toString(smallFileThreshold));
    // The descriptor index is zero-based while the server expects it one-based, so index 0 of 3 is
    // sent as payloadIndex=1.
    path.append("&payloadIndex=").append(payloadDescriptor.getIndex() + 1);
    path.append("&payloadCount=").append(payloadDescriptor.getCount());
    if (null != status) {
      path.append("&itemId=").append(status.getItemId());
      path.append("&itemPosition=").append(status.getItemPosition());
      path.append("&payloadPosition=").append(status.getPayloadPosition());
    }
    return client
      .bareRequest("PATCH", path.toString())
      .header(HttpHeader.ACCEPT, "application/octet-stream")
      .header(HttpHeader.EXPECT, HttpHeaderValue.CONTINUE.asString())
      .header("PoolSize", Long.toString(this.connectionPoolSize));
  }

  /**
   * Returns at once while a request is live; otherwise loops until a new request has been sent,
   * throwing if retries run out or the wait is interrupted.
   */
  void ensureOpen() throws BackupPayloadRetriesExceededException, InterruptedIOException {
    if (open.get()) {
      return;
    }

    // Closes the provider left by a dropped attempt and clears its request state before a new one
    // is built.
    if (deferredOutput != null) {
      deferredOutput.close();
      deferredOutput = null;
      responseListener = null;
      this.request = null;
    }

    // A null status loops back, so each failed status query also spends one retry slot and one
    // delay.
    while (!open.get()) {
      DeferredContentProvider deferred = deferredContentProviderSupplier.get();
      Request request;
      // Only the very first attempt starts fresh; once any request has been sent, every later pass
      // resumes.
      if (connectionCount == 0) {
        LOGGER.info(strRes.format("sending.backup.payload.for.index", payloadDescriptor.getName()));

        request = createPayloadOutputRequest(null);
      } else {
        checkRetryCount();

        delayForConnectionRetry();

        BackupPayloadStatus status = getBackupPayloadStatus();
        if (null == status) {
          // Resume failure, try again
          continue;
        }

        LOGGER.info(strRes.format("resume.sending.backup.payload.for.index", payloadDescriptor.getName()));

        // Resume from the same spot in the view
        request = createPayloadOutputRequest(status);
        // Example: after 10 MB written, a status of 6 MB releases the view before 6 MB and replays
        // the last 4 MB into the new provider, while position stays at 10 MB for later writes.
        long resumePosition = status.getPayloadPosition();

        LOGGER.debug(
          "Resuming backup payload for index {} with id {}, resuming at {}, current position at {}",
          payloadDescriptor.getName(),
          payloadDescriptor.getMountId(),
          resumePosition,
          position
        );

        releaseViewToPosition(resumePosition);
        resendViewFromPosition(deferred, resumePosition);
      }

      // The replayed buffers are already queued in the provider, so they go out ahead of any new
      // write.
      request.content(deferred, "application/octet-stream");
      this.responseListener = new BackupPayloadResponseListener(
        client,
        payloadDescriptor.getName(),
        idleTimer,
        open,
        view,
        retryManager.getTracker(),
        stopItemCallback,
        cancellationToken,
        strRes,
        progress,
        errorManager
      );

      // These fields are assigned before open is set, so write, abort and close never see an open
      // connection with the old request.
      this.deferredOutput = deferred;
      this.request = request;
      this.connectionCount += 1;

      //
      // Request variables are now set, so the connection can be marked open.
      //
      open.set(true);

      // send is asynchronous; the response listener reports the outcome, and the idle timer
      // restarts so the new attempt gets a full wait.
      request.send(responseListener);
      idleTimer.reset();
      activityNotification.run();
    }
  }

  /**
   * acquire failing means the retry budget is spent; the connection is marked closed so it will
   * not be reopened.
   */
  private void checkRetryCount() throws BackupPayloadRetriesExceededException {
    if (!retryManager.getTracker().acquire()) {
      closed.set(true);
      throw new BackupPayloadRetriesExceededException(payloadDescriptor.getName(), strRes);
    }
  }

  /**
   * An interrupted delay marks the connection closed and propagates, ending the retry loop.
   */
  private void delayForConnectionRetry() throws InterruptedIOException {
    try {
      RetryTracker tracker = retryManager.getTracker();
      LOGGER.info(strRes.format(
        "resume.sending.payload.for.index.in.seconds",
        payloadDescriptor.getName(),
        TimeUnit.MILLISECONDS.toSeconds(retryManager.getRetryDelayInMillis()),
        tracker.getRetryCount(),
        tracker.getRetryTotal()
      ));

      retryManager.delay();

    } catch (InterruptedIOException e) {
      closed.set(true);
      throw e;
    }
  }

  /**
   * Returns null on I/O or platform errors so ensureOpen retries, but propagates interruption
   * after marking the connection closed.
   */
  private BackupPayloadStatus getBackupPayloadStatus() throws InterruptedIOException {
    BackupPayloadStatus status;
    try {
      LOGGER.info(
        strRes.format("requesting.backup.payload.resume.position.for.index",
        payloadDescriptor.getName()));

      status = session.getStatus(payloadDescriptor.getMountId(), telemetrySession);
    } catch (InterruptedIOException e) {
      closed.set(true);
      throw e;
    } catch (IOException | StoragePlatformException e) {
      LOGGER.warn(
        strRes.format("failed.to.get.backup.payload.resume.position.for.index",
          payloadDescriptor.getName()), e
      );

      status = null;
    }

    return status;
  }

  private void resendViewFromPosition(DeferredContentProvider deferred, long resumePosition) {
    for (ByteBuffer buffer : view.list(resumePosition)) {
      // A rejected offer is logged and the remaining buffers are still offered.
      if (!deferred.offer(buffer, logResumeFailureCallback)) {
        LOGGER.error(
          MessageFormat.format(
            strRes.getString("failed.to.resume.backup.data.for.index.0"),
            payloadDescriptor.getName()
          )
        );
      }
    }
  }

  /**
   * A resume position of zero means the server has nothing, so nothing is released.
   */
  private void releaseViewToPosition(long resumePosition) {
    // Let the view know that all previous buffers have been consumed
    if (resumePosition > 0) {
      int buffersReleased = view.release(resumePosition);
      if (buffersReleased > 0) {
        LOGGER.debug("View released {} buffers after reconnect", buffersReleased);
      }
    }
  }

  /**
   * Bytes handed to write so far, including ones not yet acknowledged by the server.
   */
  public long position() {
    return position;
  }

  /**
   * Expects ensureOpen to have run, since it offers to deferredOutput, which stays null until the
   * first request is built.
   */
  public void write(ByteBuffer buffer) {
    Preconditions.checkArgument(buffer.remaining() > 0, "buffer must not be empty");
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(
        "Writing {} bytes to payload connection at position {} for index {}",
        buffer.remaining(),
        position,
        payloadDescriptor.getName()
      );
    }

    // Position advances before the offer, so it counts the buffer whether or not the provider
    // accepts it.
    position += buffer.remaining();

    if (!deferredOutput.offer(buffer, logWriteFailureCallback)) {
      LOGGER.error(
        MessageFormat.format(
          strRes.getString("failed.to.send.backup.data.for.index.0"),
          payloadDescriptor.getName()
        )
      );
    }

    // Restarting the idle timer on each write keeps close's wait measured from the last activity.
    idleTimer.reset();
  }

  public void abort(Throwable cause) {
    // compareAndSet lets only one caller abort a given open request; calls while not open do
    // nothing.
    if (!open.compareAndSet(true, false)) {
      return;
    }

    boolean timedOut = cause instanceof BackupPayloadTimeoutException;

    if (timedOut) {
      LOGGER.warn(
        strRes.format(
          "aborting.backup.payload.transfer.for.index.due.to.timeout",
          payloadDescriptor.getName()
        )
      );
    } else {
      LOGGER.warn(
        strRes.format(
          "aborting.backup.payload.transfer.for.index", payloadDescriptor.getName()
        )
      );
    }

    request.abort(cause);
  }

  @Override
  public void close() throws IOException {
    // getAndSet makes close run its body once; even a never-opened connection is marked closed
    // here.
    if (closed.getAndSet(true)) {
      LOGGER.debug(
        strRes.format(
          "backup.payload.connection.already.closed.for.index",
          payloadDescriptor.getName()
        )
      );
      return;
    }
    if (connectionCount == 0) {
      LOGGER.debug(
        strRes.format(
          "backup.payload.connection.never.opened.for.index",
          payloadDescriptor.getName()
        )
      );
      return;
    }

    LOGGER.debug(
      "Closing backup payload connection for index {}",
      payloadDescriptor.getName()
    );

    //
    // Mark the end of the output
    //
    Preconditions.checkNotNull(this.deferredOutput, "deferredOutput may not be null");
    // Mark last content
    deferredOutput.close();

    try {

      //
      // Wait for the response. If we get cancellation, throw immediately and stop
      // everything.
      //
      idleTimer.reset();

      LOGGER.debug(
        strRes.format(
          "confirm.export.of.backup.payload.for.index",
          payloadDescriptor.getName()
        )
      );

      // Each pass waits up to 100 ms for the response, so the loop checks cancellation and
      // reconnection at that interval until the idle timer expires; a reconnect inside ensureOpen
      // restarts the timer.
      while (!idleTimer.expired()) {
        if (cancellationToken.isCancelled()) {
          // System cancellation keeps waiting for the server to confirm; any other source aborts
          // the request and throws BackupPayloadCancelledException.
          if (CancellationSource.SYSTEM.equals(cancellationToken.getSource())) {
            //
            // System cancellation: keep waiting
            //
          } else {
            //
            // Any other cancellation source: throw immediately to stop the process.
            //
            InterruptedIOException cause = new BackupPayloadCancelledException(cancellationToken, strRes);
            LOGGER.debug(
              "Aborting backup payload connection for index {}",
              payloadDescriptor.getName()
            );
            request.abort(cause);
            throw cause;
          }
        }
        // If the connection dropped while waiting, reconnecting replays the unconfirmed data, and
        // the new provider is closed at once because no further writes follow.
        if (!open.get()) {
          // Make sure we always have an open connection
          LOGGER.debug("Reopen backup payload connection for index {}", payloadDescriptor.getName());
          ensureOpen();
          deferredOutput.close();
        }

        if (this.responseListener.awaitSuccess(100, TimeUnit.MILLISECONDS)) {
          LOGGER.debug(
            strRes.format(
              "export.confirmed.for.backup.payload.for.index",
              payloadDescriptor.getName()
            )
          );
          return;
        }
      }
      // The timer ran out without a success, so the request is aborted and the timeout surfaces as
      // an InterruptedIOException.
      InterruptedIOException cause = new InterruptedIOException(
        "Backup payload imported timed out for index " + payloadDescriptor.getName()
      );
      LOGGER.debug(
        "Aborting backup payload connection for index {}",
        payloadDescriptor.getName()
      );
      request.abort(cause);
      throw cause;

    } catch (InterruptedException interruptedException) {
      LOGGER.debug(
        "Interrupted backup payload connection for index {}",
        payloadDescriptor.getName()
      );
      // The request is aborted first, then the interruption is rethrown as an
      // InterruptedIOException with the original as its cause.
      request.abort(interruptedException);

      InterruptedIOException exception = new InterruptedIOException(
        strRes.format(
          "backup.payload.import.interrupted.for.index.0",
          payloadDescriptor.getName()
        )
      );
      exception.initCause(interruptedException);
      throw exception;
    }
  }
}
