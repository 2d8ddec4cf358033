/*
 * Runs IO work and converts its exceptions: an InterruptedIOException becomes an
 * InterruptedException with the original as its cause, and any other IOException is wrapped in
 * CalculationExecutionException.
 */
package com.jalvelio.common;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

public class ScanCalculationSupport {
    private ScanCalculationSupport() {
    }

    @FunctionalInterface
    public interface IOOperation {
        @SuppressWarnings("java:S112")
        void run() throws IOException;
    }

    public static void run(final IOOperation operation) throws InterruptedException, CalculationExecutionException {
        try {
            operation.run();
        } catch (final InterruptedIOException ex) {
            final InterruptedException interruptedException = new InterruptedException();
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (final IOException ex) {
            throw new CalculationExecutionException(ex);
        }
    }

    @FunctionalInterface
    public interface IOCallable<T> extends Callable<T> {
        @Override
        @SuppressWarnings("java:S112")
        T call() throws IOException, InterruptedException;
    }

    /**
     * An InterruptedException thrown by the callable passes through unchanged.
     */
    public static <T> T call(final IOCallable<T> callable) throws InterruptedException, CalculationExecutionException {
        try {
            //noinspection UnnecessaryLocalVariable
            final T result = callable.call();
            return result;
        } catch (final InterruptedIOException ex) {
            final InterruptedException interruptedException = new InterruptedException();
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (final IOException ex) {
            throw new CalculationExecutionException(ex);
        }
    }
}
