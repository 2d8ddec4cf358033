/*
 * Runs a batch of Runnables so that one failure does not stop the rest, and wraps a Runnable so it
 * runs at most once.
 */
package com.jalvelio.common;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Runnables {
    /**
     * Every element is mapped before any Runnable runs, so an exception from the mapper stops all
     * of them.
     */
    public static <T> void runAll(final Collection<T> list, final Function<T, Runnable> mapper) {
        runAll(list.stream().map(mapper).collect(Collectors.toList()));
    }

    /**
     * The first RuntimeException is rethrown after the last Runnable has run, with later ones
     * attached as suppressed; Errors are not caught and end the loop.
     */
    private static void runAll(final List<Runnable> runnables) {
        RuntimeException exception = null;
        for (Runnable runnable : runnables) {
            try {
                runnable.run();
            } catch (RuntimeException ex) {
                if (exception == null) {
                    exception = ex;
                } else {
                    exception.addSuppressed(ex);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    public static Runnable runOnce(final Runnable runnable) {
        final AtomicBoolean executed = new AtomicBoolean();
        return () -> {
            // getAndSet is atomic, so only the first call runs the task, even across threads; a
            // run that throws is not retried.
            if (!executed.getAndSet(true)) {
                runnable.run();
            }
        };
    }
}
