package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Manages retries at a low level (per {@link org.eclipse.jetty.client.api.Request}).
 *
 */
@SuppressWarnings("nullness")
public class RetryManager {

    @SuppressWarnings("nullness")
    public static interface CancellationCheck {
        // do nothing
        public static final CancellationCheck DISABLED = () -> { };

        public static CancellationCheck delegateToCancellationTokenCheck(com.jalvelio.common.CancellationToken cancellationToken) {
            return () -> {
                cancellationToken.check();
            };
        }

        public static CancellationCheck throwBackupPayloadCancelledExceptionIfCancelled(final StringResource strRes,
                                                                                        final CancellationToken cancellationToken) {
            return () -> {
                if (cancellationToken.isCancelled()) {
                    throw new BackupPayloadCancelledException(cancellationToken, strRes);
                }
            };
        }

        /**
         * Implementations signal cancellation by throwing; returning normally means continue.
         */
        void check() throws InterruptedException;
    }

    private final RetryTracker tracker;
    private final int maximumRetryCount;
    private final long retryDelayInMillis;
    private final CancellationCheck cancellationCheck;
    private final RetryStatus retryStatus;
    private final ThreadControl threadControl;

    /**
     * Constructor.
     *
     * @param cancellationCheck
     *            Used to terminate any ongoing activities
     * @param maximumRetryCount
     *            Define the maximum number of retries
     * @param retryDelayInMillis
     *            Delay used by the underlying tracker in milliseconds
     * @param retryStatus
     *            Used to set a countdown and any reason for waiting
     */
    public RetryManager(CancellationCheck cancellationCheck, int maximumRetryCount, long retryDelayInMillis, RetryStatus retryStatus) {
        this(cancellationCheck, maximumRetryCount, retryDelayInMillis, retryStatus, ThreadControl.INSTANCE);
    }

    /**
     * Constructor with an injectable thread control.
     *
     * @param cancellationCheck
     *            Used to terminate any ongoing activities
     * @param maximumRetryCount
     *            Define the maximum number of retries
     * @param retryDelayInMillis
     *            Delay used by the underlying tracker in milliseconds
     * @param retryStatus
     *            Used to set a countdown and any reason for waiting
     * @param threadControl
     *            Used for delays of thread functions
     */
    RetryManager(CancellationCheck cancellationCheck, int maximumRetryCount, long retryDelayInMillis, RetryStatus retryStatus,
                 @Nonnull ThreadControl threadControl) {
        this.cancellationCheck = Preconditions.checkNotNull(cancellationCheck, "cancellationCheck");
        this.maximumRetryCount = maximumRetryCount;
        this.retryDelayInMillis = retryDelayInMillis;
        this.retryStatus = Preconditions.checkNotNull(retryStatus, "retryStatus");
        this.threadControl = threadControl;
        // Each manager owns its own tracker sized from maximumRetryCount; copies made by the
        // factory methods below never share counts.
        this.tracker = new RetryTracker(this.maximumRetryCount);
    }

    /**
     * @return the current tracker
     */
    public RetryTracker getTracker() {
        return tracker;
    }

    public long getRetryDelayInMillis() {
        return retryDelayInMillis;
    }

    /**
     * Delays the calling thread. The call will return after at least the delay between retries has elapsed, or until the cancellation token is cancelled by
     * another thread.
     *
     * @throws InterruptedIOException
     *             if the thread running this method is interrupted from outside the calling thread
     */
    public void delay() throws InterruptedIOException {
        try {
            // Paired with continueAfterRetry in the finally block, so the status never stays in
            // the waiting state after an exception.
            retryStatus.waitingForRetry();

            TimeoutTimer retryTimer = new TimeoutTimer(retryDelayInMillis);

            retryStatus.setRetryDelayInMillis(retryTimer.getTimeoutInMillis(), System.currentTimeMillis());

            // Polls in steps of up to 100 ms so cancellation is seen quickly. The wait can overrun
            // the delay by up to one step: a 250 ms delay sleeps about 300 ms.
            while (!retryTimer.expired()) {
                // check for cancellation before each short sleep
                cancellationCheck.check();

                // Sleep for up to 100 ms here to ensure we don't submit a retry after the retry delay has expired
                threadControl.sleep(TimeUnit.MILLISECONDS.toMillis(100));
            }
        } catch (InterruptedException ex) {
            // wrap the interruption as an InterruptedIOException
            InterruptedIOException exception = new InterruptedIOException();
            // The cause is kept so that callers can tell a cancellation from a thread
            // interruption.
            exception.initCause(ex);
            throw exception;
        } finally {
            // Runs even when cancelled, so the waiting status is always cleared.
            retryStatus.continueAfterRetry();
        }
    }

    /**
     * Create a retry manager that ignores cancellation.
     *
     * @return a retry manager that ignores any cancellation request
     */
    public RetryManager withoutCancellation() {
        // The copy gets a fresh tracker and uses ThreadControl.INSTANCE, not an injected thread
        // control.
        return new RetryManager(CancellationCheck.DISABLED, maximumRetryCount, retryDelayInMillis, retryStatus);
    }

    /**
     * Create a retry manager that never retries and ignores cancellation.
     *
     * @return a retry manager without retries
     */
    public static RetryManager disabled() {
        // A maximum retry count of 0 means acquire() is expected to refuse every retry, so the
        // delay is never reached.
        return new RetryManager(CancellationCheck.DISABLED, 0, 0L, new RetryStatus());
    }

    /**
     * Create an independent retry manager which shares delay and retry count, but counts its retry attempts independently of this.
     *
     * @return new independent retry manager
     */
    public RetryManager independentTracker() {
        // Shares the retry status object with this manager, so delays of both show up in the same
        // status.
        return new RetryManager(this.cancellationCheck, this.maximumRetryCount, this.retryDelayInMillis, this.retryStatus);
    }
}
