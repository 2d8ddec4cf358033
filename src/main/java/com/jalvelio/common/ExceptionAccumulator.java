package com.jalvelio.common;

/**
 * Collects the exceptions of several steps that must all be tried. Closing it throws the first
 * exception collected, with the later ones added as suppressed; nothing is thrown when none was
 * collected.
 *
 * @param <E> the type of exception collected and thrown on close
 */
public class ExceptionAccumulator<E extends Exception> implements AutoCloseable {

    private E exception;

    /**
     * Null is ignored, and the same instance passed twice is kept once, since it cannot suppress
     * itself.
     */
    public void accumulate(final E ex) {
        if (ex == null) {
            return;
        }
        if (exception == null) {
            exception = ex;
        } else if (exception != ex) {
            exception.addSuppressed(ex);
        }
    }

    public boolean hasException() {
        return exception != null;
    }

    @Override
    public void close() throws E {
        if (exception != null) {
            final E toThrow = exception;
            // Cleared before throwing, so a second close throws nothing.
            exception = null;
            throw toThrow;
        }
    }
}
