package com.jalvelio.backup.statistics;

import com.jalvelio.scan.ScanError;

/**
 * ScanError as exception.<br>
 * <br>
 * Helps to wrap {@link ScanError}s into throwable entities.
 */
public abstract class ScanErrorException extends Exception {

    /**
     * The private constructor lets only the nested classes below extend this class, so the set of
     * scan error exceptions is fixed.
     */
    private ScanErrorException() {
    }

    private static class MissingEntry extends ScanErrorException {
    }

    private static class AccessDenied extends ScanErrorException {
    }

    private static class Unspecified extends ScanErrorException {
    }

    /**
     * Generate an exception from a {@link com.jalvelio.scan.ScanError}.
     *
     * @param error the error to transform
     * @return the exception
     */
    public static Exception from(ScanError error) {
        // Any other error type is mapped to Unspecified, the same as in toExceptionClass, so the
        // two methods agree for every type.
        switch (error.getError()) {
            case MissingEntry:
                return new MissingEntry();
            case AccessDenied:
                return new AccessDenied();
            case Exception:
            default:
                return new Unspecified();
        }
    }

    /**
     * Get exception class for the {@link com.jalvelio.scan.ScanError.ErrorType}.
     *
     * @param type the error type to get the exception class for
     * @return the exception class
     */
    public static Class<? extends ScanErrorException> toExceptionClass(ScanError.ErrorType type) {
        // Keep this mapping in step with from(); both send unknown types to Unspecified.
        switch (type) {
            case MissingEntry:
                return MissingEntry.class;
            case AccessDenied:
                return AccessDenied.class;
            case Exception:
            default:
                return Unspecified.class;
        }
    }
}
