package com.jalvelio.common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing several resources at once: every resource is closed even when an earlier one fails.
 */
public final class Closeables {
    private Closeables() {
    }

    /**
     * Closes each non-null element in order. The first failure is thrown once all are closed, with
     * later failures added to it as suppressed.
     */
    public static void close(final Iterable<? extends Closeable> closeables) throws IOException {
        Throwable failure = null;
        // A failing close does not stop the loop; each later failure is suppressed on the first.
        for (Closeable closeable : closeables) {
            failure = closeQuietly(closeable, failure);
        }
        // Only IOException, RuntimeException and Error are caught by closeQuietly, so these three
        // checks cover every failure it can return.
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
    }

    /**
     * Closes each non-null element in order and adds every close failure to the given exception as
     * suppressed. Returns that exception so the caller can throw it.
     */
    public static <E extends Throwable> E closeSuppressed(final Iterable<? extends Closeable> closeables, final E exception) {
        for (Closeable closeable : closeables) {
            final Throwable failure = closeQuietly(closeable, null);
            // The identity check keeps the exception from being added to itself, which
            // Throwable.addSuppressed rejects.
            if (failure != null && failure != exception) {
                exception.addSuppressed(failure);
            }
        }
        return exception;
    }

    private static Throwable closeQuietly(final Closeable closeable, final Throwable failure) {
        if (closeable == null) {
            return failure;
        }
        try {
            closeable.close();
            return failure;
        } catch (IOException | RuntimeException | Error ex) {
            if (failure == null) {
                return ex;
            }
            // The same instance twice would be a self-suppression, which Throwable rejects.
            if (failure != ex) {
                failure.addSuppressed(ex);
            }
            return failure;
        }
    }
}
