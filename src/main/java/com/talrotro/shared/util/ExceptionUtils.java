package com.talrotro.shared.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Passing checked exceptions through code that allows only unchecked ones, and looking into cause
 * chains.
 */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * An unchecked exception for the given one: a RuntimeException comes back unchanged, anything
     * else is wrapped in a WrappedCheckedException.
     */
    public static RuntimeException pack(final Throwable ex) {
        // Errors and other throwables that are not RuntimeExceptions are wrapped too, not only
        // checked exceptions.
        if (ex instanceof RuntimeException) {
            return (RuntimeException) ex;
        }
        return new WrappedCheckedException(ex);
    }

    /**
     * The exception inside any wrappers added by pack or by asynchronous execution
     * (ExecutionException, CompletionException, reflection wrappers). A wrapper without a cause is
     * returned itself.
     */
    public static Throwable unpack(final Throwable ex) {
        // Only the listed wrapper types are opened, so a RuntimeException carrying an IOException
        // comes back as it is. Null gives null.
        Throwable current = ex;
        // The self-cause check stops at a wrapper that names itself as its cause.
        while (isWrapper(current) && current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    private static boolean isWrapper(final Throwable ex) {
        return ex instanceof WrappedCheckedException
                || ex instanceof ExecutionException
                || ex instanceof CompletionException
                || ex instanceof InvocationTargetException
                || ex instanceof UndeclaredThrowableException;
    }

    /**
     * Throws the exception itself when it is of the given type.
     */
    public static <X extends Throwable> void throwIfInstanceOf(final Throwable ex, final Class<X> type) throws X {
        // A null exception is never an instance, so nothing is thrown.
        if (type.isInstance(ex)) {
            throw type.cast(ex);
        }
    }

    /**
     * Throws the direct cause of the exception when it is of the given type, e.g. the IOException
     * inside a packed exception.
     */
    public static <X extends Throwable> void throwCauseIfInstanceOf(final Throwable ex, final Class<X> type) throws X {
        if (ex != null) {
            // Only the direct cause is checked. Deeper causes are ignored even when they are of
            // the type.
            throwIfInstanceOf(ex.getCause(), type);
        }
    }

    /**
     * The first exception of the given type in the cause chain, starting with the exception itself.
     */
    public static <T extends Throwable> Optional<T> getCausalException(final Throwable ex, final Class<T> type) {
        // A null exception gives empty.
        Throwable current = ex;
        int depth = 0;
        // the depth bound guards against cause cycles
        while (current != null && depth++ < 100) {
            if (type.isInstance(current)) {
                return Optional.of(type.cast(current));
            }
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
        }
        return Optional.empty();
    }

    /**
     * Whether the exception or any of its causes is of the given type.
     */
    public static boolean isCausedBy(final Throwable ex, final Class<? extends Throwable> type) {
        return getCausalException(ex, type).isPresent();
    }
}
