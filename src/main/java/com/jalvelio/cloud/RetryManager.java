/*
 * Supplies the retry policy that callers share: a single retry tracker sized by the maximum retry
 * count, and delay objects that wait either the configured delay or a delay requested through a
 * Retry-After header. Each wait is split into 100 ms sleeps so the cancellation check runs between
 * them, and the shared RetryStatus is told when waiting starts and when it ends. The derived
 * managers reuse the same settings and RetryStatus, but each one gets a new tracker from the
 * constructor.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.eclipse.jetty.http.DateParser;
import org.eclipse.jetty.http.HttpField;

/** Manage retrying of interruptable operations. */
public class RetryManager {

  /** Check to support allowing operations to cancel attempting. */
  public interface CancellationCheck {
    /** Disabled check that does nothing. */
    CancellationCheck DISABLED = () -> {};

    /**
     * Checks whether fail with an {@link InterruptedIOException} to indicate cancelling should be
     * attempted.
     *
     * @throws InterruptedIOException when cancellation should be attempted.
     */
    void check() throws InterruptedIOException;

    public static CancellationCheck delegateToCancellationTokenCheck(
        CancellationToken cancellationToken) {
      return cancellationToken::check;
    }

    public static CancellationCheck throwBackupPayloadCancelledExceptionIfCancelled(
        StringResource strRes, CancellationToken cancellationToken) {
      return () -> {
        if (cancellationToken.isCancelled()) {
          throw new BackupPayloadCancelledException(cancellationToken, strRes);
        }
      };
    }
  }

  /** Wait for a number of milliseconds specified by implementation. */
  public interface RetryDelay {
    long getDelay(TimeUnit timeUnit);

    boolean isServerRequestedDelay();

    void delay() throws InterruptedIOException;
  }

  /**
   * One tracker per manager, so every caller that uses this manager counts against the same retry
   * budget.
   */
  private final RetryTracker tracker;
  private final int maximumRetryCount;
  private final long retryDelayInMillis;
  private final CancellationCheck cancellationCheck;
  private final RetryStatus retryStatus;
  private final ThreadControl threadControl;

  public RetryManager(
      CancellationCheck cancellationCheck,
      int maximumRetryCount,
      long retryDelayInMillis,
      RetryStatus retryStatus) {
    this(
        cancellationCheck,
        maximumRetryCount,
        retryDelayInMillis,
        retryStatus,
        ThreadControl.INSTANCE);
  }

  RetryManager(
      CancellationCheck cancellationCheck,
      int maximumRetryCount,
      long retryDelayInMillis,
      RetryStatus retryStatus,
      @Nonnull ThreadControl threadControl) {
    this.cancellationCheck =
        Preconditions.checkNotNull(cancellationCheck, "cancellationCheck");
    this.maximumRetryCount = maximumRetryCount;
    this.retryDelayInMillis = retryDelayInMillis;
    this.retryStatus = Preconditions.checkNotNull(retryStatus, "retryStatus");
    this.threadControl = threadControl;
    // A new tracker is built here, so each manager made by withoutCancellation, disabled or
    // independentTracker starts with its own count.
    this.tracker = new RetryTracker(maximumRetryCount);
  }

  /** Get an active retry tracker from the manager. */
  public RetryTracker getTracker() {
    return tracker;
  }

  /** Gets a retry wait object with the delay configured in the retry manager. */
  public RetryDelay getDelay() throws InterruptedIOException {
    return new RetryDelayImpl(retryDelayInMillis, false);
  }

  /** Gets a retry wait object with the delay parsed out or from the Retry-After header. */
  public RetryDelay getDelay(HttpField retryAfterHeader) throws InterruptedIOException {
    // Null means no usable header value, and the configured delay is used instead.
    Long requestedDelayMs = parseRetryAfterHeader(retryAfterHeader);
    // The flag is true only if the server asked for a delay different from the configured one.
    // With a configured 5000 ms, a header of "3" gives 3000 ms and true. A header of "5" gives
    // 5000 ms and false.
    boolean serverRequestedDelay =
        requestedDelayMs != null && requestedDelayMs.longValue() != retryDelayInMillis;
    long delayMs = serverRequestedDelay ? requestedDelayMs.longValue() : retryDelayInMillis;
    return new RetryDelayImpl(delayMs, serverRequestedDelay);
  }

  private Long parseRetryAfterHeader(HttpField retryAfterHeader) {
    if (retryAfterHeader != null) {
      String retryAfter = retryAfterHeader.getValue();
      if (retryAfter != null) {
        try {
          // A plain number is read as seconds. A value of zero or less is ignored, so a header of
          // "0" falls back to the configured delay.
          long delaySeconds = Long.parseLong(retryAfter);
          if (delaySeconds <= 0) {
            return null;
          }
          return delaySeconds * 1000;
        } catch (NumberFormatException ignored) {
          // A value that is not a number is parsed as an HTTP date. It counts only when it is
          // later than now, and the result is the remaining milliseconds.
          long retryAfterValue = DateParser.parseDate(retryAfter);
          long now = System.currentTimeMillis();
          if (retryAfterValue > now) {
            return retryAfterValue - now;
          }
          return null;
        }
      }
    }
    return null;
  }

  /** Creates a new retry manager that does not check for cancellation. */
  public RetryManager withoutCancellation() {
    return new RetryManager(
        CancellationCheck.DISABLED,
        maximumRetryCount,
        retryDelayInMillis,
        retryStatus);
  }

  /** Disable retries completely. */
  public static RetryManager disabled() {
    // Sets both the maximum retry count and the delay to zero, and uses a fresh RetryStatus that
    // is not shared with any other manager.
    return new RetryManager(
        CancellationCheck.DISABLED,
        0,
        0,
        new RetryStatus());
  }

  /** Create a retry manager with its own independent retry tracker. */
  public RetryManager independentTracker() {
    return new RetryManager(
        this.cancellationCheck,
        maximumRetryCount,
        retryDelayInMillis,
        retryStatus);
  }

  /** Hold the retry delay information in a single object. */
  private class RetryDelayImpl implements RetryDelay {
    private final long delayInMillis;
    private final boolean serverRequestedDelay;

    private RetryDelayImpl(long delayInMillis, boolean serverRequestedDelay) {
      this.delayInMillis = delayInMillis;
      this.serverRequestedDelay = serverRequestedDelay;
    }

    @Override
    public long getDelay(TimeUnit timeUnit) {
      return timeUnit.convert(delayInMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isServerRequestedDelay() {
      return serverRequestedDelay;
    }

    @Override
    public void delay() throws InterruptedIOException {
      try {
        retryStatus.waitingForRetry();
        // The timer is created just before the wait starts, so the wait is measured from this
        // moment and not from when the delay object was built.
        TimeoutTimer retryTimer = new TimeoutTimer(delayInMillis);
        // Reports the timeout together with the current time, so the status can tell how long the
        // wait has left.
        retryStatus.setRetryDelayInMillis(
            retryTimer.getTimeoutInMillis(), System.currentTimeMillis());
        // Waiting in 100 ms steps means cancellation is noticed within about one step. The total
        // wait can run past the delay by up to one step.
        while (!retryTimer.expired()) {
          cancellationCheck.check();
          threadControl.sleep(TimeUnit.MILLISECONDS.toMillis(100));
        }
      } catch (InterruptedException ex) {
        InterruptedIOException exception = new InterruptedIOException();
        exception.initCause(ex);
        throw exception;
      } finally {
        // Runs on every way out of the wait, including cancellation, so the status never stays in
        // the waiting state.
        retryStatus.continueAfterRetry();
      }
    }
  }
}
