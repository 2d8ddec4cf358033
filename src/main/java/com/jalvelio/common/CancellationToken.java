package com.jalvelio.common;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared flag through which one party asks long-running work to stop. The first cancellation
 * wins: its source is kept and later calls to {@link #cancel(CancellationSource)} change nothing.
 */
public class CancellationToken {

    /**
     * A token that is never cancelled: cancelling it is ignored, so work given it always runs to
     * completion.
     */
    public static final CancellationToken DISABLED = new CancellationToken() {
        // Overridden to do nothing, so this shared instance never reports cancelled and check
        // never throws for it.
        @Override
        public void cancel(final CancellationSource source) {
            // never cancelled
        }
    };

    private final AtomicReference<CancellationSource> source = new AtomicReference<>();

    /**
     * Marks the token cancelled by the given source, unless it was cancelled already.
     */
    public void cancel(final CancellationSource source) {
        if (source == null) {
            // A null source would be indistinguishable from "not cancelled", so it is refused.
            throw new IllegalArgumentException("source");
        }
        // compareAndSet keeps the first source when several threads cancel at once.
        this.source.compareAndSet(null, source);
    }

    public boolean isCancelled() {
        return source.get() != null;
    }

    /**
     * The source of the cancellation, or null while the token is not cancelled.
     */
    public CancellationSource getSource() {
        return source.get();
    }

    /**
     * Throws {@link CancelledException} when the token has been cancelled.
     */
    public void check() {
        // The source is read once so that the source tested is the same one put in the exception.
        final CancellationSource cancelledBy = source.get();
        if (cancelledBy != null) {
            throw new CancelledException(cancelledBy);
        }
    }

    @Override
    public String toString() {
        final CancellationSource cancelledBy = source.get();
        return cancelledBy == null ? "CancellationToken[active]" : "CancellationToken[cancelled by " + cancelledBy.toValue() + "]";
    }
}
